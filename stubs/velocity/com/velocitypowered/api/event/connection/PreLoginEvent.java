// Stand-in for Velocity's API (not served by any registry here): a client asks to log in.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent {
    private final InboundConnection connection;
    private final String username;
    private final UUID uniqueId;
    private PreLoginComponentResult result = new PreLoginComponentResult(null, false);

    public PreLoginEvent(InboundConnection connection, String username, UUID uniqueId) {
        this.connection = connection;
        this.username = username;
        this.uniqueId = uniqueId;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    /**
     * Velocity rejects a null result here; this stub stores it without a check.
     */
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult {
        private final Component reason;
        private final boolean forceOffline;

        private PreLoginComponentResult(Component reason, boolean forceOffline) {
            this.reason = reason;
            this.forceOffline = forceOffline;
        }

        /**
         * Velocity rejects a null reason; this stub accepts it, and the result then counts as
         * allowed.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason, false);
        }

        public static PreLoginComponentResult forceOfflineMode() {
            return new PreLoginComponentResult(null, true);
        }

        public boolean isAllowed() {
            return reason == null;
        }

        public boolean isForceOfflineMode() {
            return forceOffline;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
