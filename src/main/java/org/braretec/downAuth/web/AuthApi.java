/*
 * Implements the public fallback-auth API over the session cache and the Mojang service monitor.
 * Two in-memory UUID sets record which players are currently on fallback auth and which must use
 * Mojang auth; they change through markUsingFallback and requireMojangAuth. Registered listeners
 * sit in a concurrent set and are called in turn by the notify methods on the caller's thread.
 */
package org.braretec.downAuth.web;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.downAuth.api.AuthFallbackAPI;
import org.braretec.downAuth.api.AuthenticationListener;
import org.braretec.downAuth.model.CachedSession;
import org.braretec.downAuth.monitor.MojangServiceMonitor;
import org.braretec.downAuth.session.SessionCache;

public class AuthApi implements AuthFallbackAPI {

    private final SessionCache sessions;
    private final MojangServiceMonitor monitor;
    private final Set<UUID> usingFallback = ConcurrentHashMap.newKeySet();
    private final Set<UUID> requireOnline = ConcurrentHashMap.newKeySet();
    /**
     * Set semantics mean a listener registered twice is called once; call order is unspecified.
     */
    private final Set<AuthenticationListener> listeners = ConcurrentHashMap.newKeySet();

    public AuthApi(SessionCache sessions, MojangServiceMonitor monitor) {
        this.sessions = sessions;
        this.monitor = monitor;
    }

    @Override
    public boolean isUsingFallbackAuth(UUID playerUuid) {
        return usingFallback.contains(playerUuid);
    }

    @Override
    public Optional<CachedSession> getCachedSession(UUID playerUuid) {
        // A cache miss may load the session from storage.
        return Optional.ofNullable(sessions.getSession(playerUuid));
    }

    @Override
    public void invalidateSession(UUID playerUuid) {
        CachedSession s = sessions.getSession(playerUuid);
        if (s != null) {
            // A zero last-auth time falls before any cutoff taken after the clock passes the max
            // age, so the next cleanExpiredSessions removes it; until then the object stays
            // cached.
            s.setLastAuthTimestamp(0L); // expire
            sessions.saveSession(s);
        }
    }

    @Override
    public boolean areMojangServicesAvailable() {
        return monitor.isAvailable();
    }

    @Override
    public void requireMojangAuth(UUID playerUuid) {
        requireOnline.add(playerUuid);
    }

    @Override
    public void registerAuthListener(AuthenticationListener listener) {
        listeners.add(listener);
    }

    public void markUsingFallback(UUID uuid, boolean state) {
        if (state) usingFallback.add(uuid); else usingFallback.remove(uuid);
    }

    public void notifyFallbackUsed(UUID uuid, String username) {
        // An exception from one listener propagates and skips the listeners after it.
        for (AuthenticationListener l : listeners) {
            l.onFallbackAuthUsed(uuid, username);
        }
    }

    public void notifyMojangAuthFailed(UUID uuid, String username, String reason) {
        for (AuthenticationListener l : listeners) {
            l.onMojangAuthFailed(uuid, username, reason);
        }
    }

    public void notifySessionExpired(UUID uuid) {
        for (AuthenticationListener l : listeners) {
            l.onSessionExpired(uuid);
        }
    }

    public boolean requiresOnline(UUID uuid) {
        return requireOnline.contains(uuid);
    }
}
