/*
 * Immutable record of one login that used fallback authentication: player UUID, username, client
 * IP and the cached session. The listener fires it through the proxy event manager after
 * refreshing the cache, so the session reflects that login.
 */
package org.braretec.downAuth.events;

import java.util.UUID;

import org.braretec.downAuth.model.CachedSession;

public final class FallbackAuthUsedEvent {
    private final UUID playerUuid;
    private final String username;
    private final String ipAddress;
    private final CachedSession session;

    public FallbackAuthUsedEvent(UUID playerUuid, String username, String ipAddress, CachedSession session) {
        this.playerUuid = playerUuid;
        this.username = username;
        this.ipAddress = ipAddress;
        this.session = session;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getUsername() {
        return username;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public CachedSession getSession() {
        return session;
    }
}
