/*
 * Persists sessions: save one, load one by UUID, and purge those authenticated before a cutoff.
 */
package org.braretec.downAuth.session.storage;

import java.util.UUID;

import org.braretec.downAuth.model.CachedSession;

public interface SessionStorage {
    void save(CachedSession session);
    CachedSession load(UUID uuid);
    void deleteExpired(long cutoffMillis);
}
