/*
 * Declares a per-player session cache looked up by UUID or username, with login updates, last-seen
 * touches, explicit saves and age-based eviction.
 */
package org.braretec.downAuth.session;

import java.util.UUID;

import org.braretec.downAuth.model.CachedSession;

public interface SessionCache {
    void updateSession(UUID uuid, String username, String ip, CachedSession session);
    void updateSession(UUID uuid, String username, String ip);
    void saveSession(CachedSession session);
    CachedSession getSession(UUID uuid);
    CachedSession getSessionByUsername(String username);
    void updateLastSeen(UUID uuid, String ip);
    void cleanExpiredSessions(long maxAgeMillis);
}
