// Stand-in for Velocity's API (not served by any registry here): the profile a joining player gets.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.util.GameProfile;

public final class GameProfileRequestEvent {
    private final InboundConnection connection;
    private final boolean onlineMode;
    private GameProfile gameProfile;

    public GameProfileRequestEvent(InboundConnection connection, GameProfile original, boolean onlineMode) {
        this.connection = connection;
        this.gameProfile = original;
        this.onlineMode = onlineMode;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /**
     * Velocity falls back to the original profile when null is set; this stub keeps null, so
     * getGameProfile then returns null.
     */
    public void setGameProfile(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }
}
