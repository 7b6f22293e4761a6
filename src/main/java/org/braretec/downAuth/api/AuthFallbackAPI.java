package org.braretec.downAuth.api;

import java.util.Optional;
import java.util.UUID;

import org.braretec.downAuth.model.CachedSession;

/**
 * Public API for other plugins to understand auth state and reuse sessions.
 */
public interface AuthFallbackAPI {
    /**
     * Implemented by AuthApi, which DownAuth registers with DownAuthProvider during proxy
     * initialization.
     */
    boolean isUsingFallbackAuth(UUID playerUuid);

    Optional<CachedSession> getCachedSession(UUID playerUuid);

    void invalidateSession(UUID playerUuid);

    boolean areMojangServicesAvailable();

    void requireMojangAuth(UUID playerUuid);
    void registerAuthListener(AuthenticationListener listener);
}
