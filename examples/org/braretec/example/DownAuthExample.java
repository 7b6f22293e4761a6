/*
 * Shows a separate plugin using DownAuth. At proxy start it fetches the API and registers a
 * listener that logs the three authentication callbacks. It also registers an /authinfo command
 * that can invalidate a session or require Mojang auth for a UUID, then reports service and
 * session state. Two @Subscribe methods log DownAuth's fallback and Mojang status events, which
 * arrive on the proxy event bus separately from the listener callbacks.
 */
package org.braretec.example;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.ProxyServer;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.braretec.downAuth.api.AuthFallbackAPI;
import org.braretec.downAuth.api.AuthenticationListener;
import org.braretec.downAuth.api.DownAuthProvider;
import org.braretec.downAuth.events.FallbackAuthUsedEvent;
import org.braretec.downAuth.events.MojangServiceStatusChangeEvent;

/**
 * Example of another plugin using DownAuth's public API and events; not part of the DownAuth jar.
 */
@Plugin(
        id = "downauth-example",
        name = "DownAuthExample",
        version = "1.0"
)
public class DownAuthExample {

    /**
     * Filled by Guice field injection; logger serves the listener and event handlers, proxy only
     * the command registration.
     */
    @Inject private Logger logger;
    @Inject private ProxyServer proxy;

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // The API handle is fetched once and captured by the command lambda below, so every
        // /authinfo call uses this same instance.
        AuthFallbackAPI api = DownAuthProvider.get();
        api.registerAuthListener(new AuthenticationListener() {
            @Override
            public void onFallbackAuthUsed(UUID playerUuid, String username) {
                logger.info("onFallbackAuthUsed {} {}", username, playerUuid);
            }

            @Override
            public void onMojangAuthFailed(UUID playerUuid, String username, String reason) {
                logger.info("onMojangAuthFailed {} {}: {}", username, playerUuid, reason);
            }

            @Override
            public void onSessionExpired(UUID playerUuid) {
                logger.info("onSessionExpired {}", playerUuid);
            }
        });

        // /authinfo <uuid> [invalidate|require]
        CommandManager cm = proxy.getCommandManager();
        // Checks run in order: permission, then argument count, then the optional action. The
        // report is built last so it reflects any invalidate or require just applied.
        cm.register(cm.metaBuilder("authinfo").build(), (SimpleCommand) invocation -> {
            if (!invocation.source().hasPermission("downauth.admin")) {
                invocation.source().sendMessage(Component.text("You don't have permission to use /authinfo."));
                return;
            }
            String[] args = invocation.arguments();
            if (args.length < 1) {
                invocation.source().sendMessage(Component.text("Usage: /authinfo <uuid> [invalidate|require]"));
                return;
            }
            // args[0] must be a UUID in standard string form; UUID.fromString throws
            // IllegalArgumentException otherwise.
            UUID uuid = UUID.fromString(args[0]);
            // A missing or unrecognised second argument leaves the action empty, so neither branch
            // below runs and the command only reports.
            String action = args.length > 1 ? args[1] : "";
            if (action.equals("invalidate")) api.invalidateSession(uuid);
            if (action.equals("require")) api.requireMojangAuth(uuid);
            String session = api.getCachedSession(uuid)
                    .map(s -> s.getUsername() + " last IP " + s.getLastKnownIp() + ", " + s.getSuccessfulLogins() + " logins")
                    .orElse("none");
            invocation.source().sendMessage(Component.text("Mojang available: " + api.areMojangServicesAvailable()
                    + ", using fallback: " + api.isUsingFallbackAuth(uuid) + ", cached session: " + session));
        });
    }

    @Subscribe
    public void onFallbackAuthUsed(FallbackAuthUsedEvent event) {
        logger.info("FallbackAuthUsedEvent {} {} from {}", event.getUsername(), event.getPlayerUuid(), event.getIpAddress());
    }

    @Subscribe
    public void onMojangServiceStatusChange(MojangServiceStatusChangeEvent event) {
        logger.info("MojangServiceStatusChangeEvent: Mojang is {}", event.isAvailable() ? "UP" : "DOWN");
    }
}
