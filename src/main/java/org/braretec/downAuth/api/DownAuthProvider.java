package org.braretec.downAuth.api;

/**
 * Static provider exposing the API to other plugins.
 */
public final class DownAuthProvider {
    private static AuthFallbackAPI API;

    private DownAuthProvider() {}

    public static void register(AuthFallbackAPI api) {
        API = api;
    }

    /**
     * Returns null until DownAuth has registered its API at proxy initialization.
     */
    public static AuthFallbackAPI get() {
        return API;
    }
}
