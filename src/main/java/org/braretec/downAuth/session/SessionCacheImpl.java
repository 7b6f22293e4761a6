/*
 * Keeps sessions in memory keyed by UUID, plus a lowercase-username index pointing to the UUID,
 * and loads misses from SessionStorage on demand. Login updates and last-seen touches change the
 * cached object and then write it to storage on a background task, so callers do not wait for disk
 * I/O. Expiry drops in-memory entries by last-auth time and then asks storage to delete records
 * older than the same cutoff.
 */
package org.braretec.downAuth.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.downAuth.model.CachedSession;
import org.braretec.downAuth.session.storage.SessionStorage;

/**
 * Thread-safe, write-through cache backed by {@link SessionStorage}.
 */
public class SessionCacheImpl implements SessionCache {

    private final Map<UUID, CachedSession> byId = new ConcurrentHashMap<>();
    /**
     * Names are stored lowercased so lookups ignore case; cleanExpiredSessions does not touch this
     * map, so an old name still resolves through getSession, which reloads from storage.
     */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    private final SessionStorage storage;

    public SessionCacheImpl(SessionStorage storage) {
        this.storage = storage;
    }

    @Override
    public void updateSession(UUID uuid, String username, String ip, CachedSession base) {
        // A given base is reused; otherwise the cached session is taken, or a new one is created
        // and registered under the UUID.
        CachedSession s = base != null ? base : byId.computeIfAbsent(uuid, k -> new CachedSession(uuid, username));
        s.setUsername(username);
        s.setLastKnownIp(ip);
        s.setLastAuthTimestamp(System.currentTimeMillis());
        // First-auth time is set once, on the first login where it is still zero.
        if (s.getFirstAuthTimestamp() == 0L) {
            s.setFirstAuthTimestamp(System.currentTimeMillis());
        }
        s.incrementSuccessfulLogins();
        byId.put(uuid, s);
        if (username != null) {
            byName.put(username.toLowerCase(), uuid);
        }
        // async persist
        saveSession(s);
    }

    @Override
    public void updateSession(UUID uuid, String username, String ip) {
        updateSession(uuid, username, ip, getSession(uuid));
    }

    @Override
    public void saveSession(CachedSession session) {
        // Runs on the common fork-join pool and returns before the write completes.
        CompletableFuture.runAsync(() -> storage.save(session));
    }

    @Override
    public CachedSession getSession(UUID uuid) {
        CachedSession s = byId.get(uuid);
        if (s == null) {
            s = storage.load(uuid);
            if (s != null) {
                byId.put(uuid, s);
                // putIfAbsent keeps an existing name mapping rather than overwriting it with the
                // loaded one.
                if (s.getUsername() != null) byName.putIfAbsent(s.getUsername().toLowerCase(), s.getPlayerUuid());
            }
        }
        return s;
    }

    @Override
    public CachedSession getSessionByUsername(String username) {
        if (username == null) return null;
        UUID id = byName.get(username.toLowerCase());
        if (id != null) return getSession(id);
        return null; // Not in memory and unknown
    }

    @Override
    public void updateLastSeen(UUID uuid, String ip) {
        CachedSession s = getSession(uuid);
        if (s != null) {
            s.setLastSeenTimestamp(System.currentTimeMillis());
            s.setLastKnownIp(ip);
            saveSession(s);
        }
    }

    @Override
    public void cleanExpiredSessions(long maxAgeMillis) {
        long cutoff = System.currentTimeMillis() - maxAgeMillis;
        // Cutoff is now minus maxAgeMillis, e.g. now 10000000 and max age 3600000 give 6400000, so
        // any session last authenticated before 6400000 is dropped.
        byId.entrySet().removeIf(e -> e.getValue().getLastAuthTimestamp() < cutoff);
        storage.deleteExpired(cutoff);
    }
}
