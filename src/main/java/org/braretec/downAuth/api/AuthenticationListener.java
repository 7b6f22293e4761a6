package org.braretec.downAuth.api;

import java.util.UUID;

/**
 * Listener interface for other plugins to integrate flows.
 */
public interface AuthenticationListener {
    /**
     * Called when a player authenticates using cached session fallback.
     */
    void onFallbackAuthUsed(UUID playerUuid, String username);

    /**
     * Called when Mojang auth fails or is unavailable and fallback fails.
     */
    default void onMojangAuthFailed(UUID playerUuid, String username, String reason) {}

    /**
     * Called when a session has expired on join.
     */
    default void onSessionExpired(UUID playerUuid) {}
}
