/*
 * Starts the authentication fallback plugin when the proxy starts and stops its health check when
 * the proxy shuts down. Startup loads the configuration, builds session storage and the helper
 * objects, runs one health check on the service, then schedules repeated checks that fire a
 * status-change event only when availability flips. It then publishes the API through the static
 * provider, wires the helpers into one event listener and a PIN service, and registers the /pin,
 * /setpin and /resetpin commands. The fields are filled during startup and read afterwards by the
 * scheduled task and the command handlers, which exist only once startup has registered them.
 */
package org.braretec.downAuth;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.Logger;
import org.braretec.downAuth.api.DownAuthProvider;
import org.braretec.downAuth.config.ConfigLoader;
import org.braretec.downAuth.config.PluginConfig;
import org.braretec.downAuth.events.MojangServiceStatusChangeEvent;
import org.braretec.downAuth.geo.GeoService;
import org.braretec.downAuth.geo.HttpGeoService;
import org.braretec.downAuth.listener.AuthEventListener;
import org.braretec.downAuth.monitor.MojangServiceMonitor;
import org.braretec.downAuth.pin.PinService;
import org.braretec.downAuth.security.SecurityPolicy;
import org.braretec.downAuth.security.SecurityValidator;
import org.braretec.downAuth.session.SessionCache;
import org.braretec.downAuth.session.SessionCacheImpl;
import org.braretec.downAuth.session.storage.JsonSessionStorage;
import org.braretec.downAuth.session.storage.SessionStorage;
import org.braretec.downAuth.util.AuditLogger;
import org.braretec.downAuth.util.MessageUtil;
import org.braretec.downAuth.web.AuthApi;

@Plugin(
        id = "downauth",
        name = "DownAuth",
        version = BuildConstants.VERSION
)
public class DownAuth {

    /**
     * These fields are injected after construction, so they are null inside a constructor and are
     * only usable from the event handlers.
     */
    @Inject private Logger logger;
    @Inject private ProxyServer proxy;
    @Inject @DataDirectory private Path dataDirectory;

    private PluginConfig config;
    private SessionCache sessionCache;
    private SecurityValidator securityValidator;
    private SecurityPolicy securityPolicy;
    private MojangServiceMonitor serviceMonitor;
    /**
     * Kept so shutdown can cancel the repeating check; it stays null if startup threw before the
     * task was scheduled.
     */
    private ScheduledTask healthTask;
    private AuthApi api;
    /**
     * Last availability state announced to other plugins. The first health check seeds it, and
     * after that only the scheduled task writes it, comparing against it so an event fires only on
     * a change.
     */
    private boolean lastAdvertisedAvailable;
    /**
     * Null when the audit log is disabled in config; the listener and the PIN service then receive
     * that null.
     */
    private AuditLogger auditLogger;
    /**
     * Assigned inline while the event listener is being built, before the command handlers below
     * are registered, so those handlers see it set.
     */
    private PinService pinService;

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Load config
        try {
            // Writes a default config.yml first if none exists, then parses it.
            config = ConfigLoader.loadOrCreate(dataDirectory);
        } catch (Exception e) {
            logger.error("Failed to load config.yml", e);
            // A broken or unreadable file does not stop startup; the plugin carries on with the
            // built-in defaults of PluginConfig.
            config = new PluginConfig();
        }

        // Initialize storage
        try {
            SessionStorage storage = new JsonSessionStorage(logger, dataDirectory);
            sessionCache = new SessionCacheImpl(storage);
        } catch (Exception e) {
            // Unlike a config error, a storage failure aborts startup, so nothing below it
            // (monitor, API, listener, commands) is set up.
            throw new RuntimeException("Failed to initialize session storage", e);
        }

        // Initialize helpers
        securityPolicy = new SecurityPolicy(config);
        securityValidator = new SecurityValidator();
        serviceMonitor = new MojangServiceMonitor(logger, config.monitoring.failureThreshold, config.authentication.mojangTimeout);

        // Immediate health check then periodic
        serviceMonitor.runHealthCheck();
        // Seeds the advertised state from the synchronous first check, so the first scheduled run
        // fires an event only on a real change.
        lastAdvertisedAvailable = serviceMonitor.isAvailable();
        // Clamped to at least 5 seconds: a configured 2 becomes 5, and the default 30 stays 30.
        // The same value is used for the first delay and for the repeat, because the immediate
        // check above already covered time zero.
        int interval = Math.max(5, config.monitoring.healthCheckIntervalSeconds);
        healthTask = proxy.getScheduler().buildTask(this, () -> {
            boolean before = lastAdvertisedAvailable;
            serviceMonitor.runHealthCheck();
            boolean now = serviceMonitor.isAvailable();
            if (now != before) {
                lastAdvertisedAvailable = now;
                // Notify other plugins
                proxy.getEventManager().fire(new MojangServiceStatusChangeEvent(now, System.currentTimeMillis()));
                logger.info("Mojang service availability changed: {}", now ? "UP" : "DOWN");
            }
        }).delay(Duration.ofSeconds(interval)).repeat(Duration.ofSeconds(interval)).schedule();

        // Cleanup on startup if configured
        if (config.sessionCache.cleanupOnStartup) {
            // Converts hours to milliseconds; the long literal keeps the product out of int range.
            // The default 72 hours gives 72 * 3,600,000 = 259,200,000 ms.
            long maxAgeMillis = config.sessionCache.maxSessionAgeHours * 3600_000L;
            sessionCache.cleanExpiredSessions(maxAgeMillis);
        }

        // Expose API via static provider for other plugins
        api = new AuthApi(sessionCache, serviceMonitor);
        // Other plugins reach the API through DownAuthProvider.get(), which returns null until
        // this line has run.
        DownAuthProvider.register(api);

        // Initialize audit logger
        if (config.monitoring.enableAuditLog) {
            // Audit entries go to audit.log inside the plugin data directory.
            auditLogger = new AuditLogger(dataDirectory.resolve("audit.log"));
        } else {
            auditLogger = null;
        }

        // Register listener
        GeoService geo = new HttpGeoService(
                logger,
                config.monitoring.geoLookupTimeoutMillis,
                config.monitoring.geoProviderUrl,
                config.monitoring.geoCacheTtlSeconds
        );
        // One listener receives every collaborator. The PIN service is created here with the same
        // session cache, config and audit logger, and with this plugin instance.
        proxy.getEventManager().register(this, new AuthEventListener(logger, proxy, config, sessionCache, securityValidator, securityPolicy, serviceMonitor, api, auditLogger, geo, pinService = new PinService(logger, proxy, sessionCache, config, auditLogger, this)));

        // Register commands
        CommandManager cm = proxy.getCommandManager();
        // /pin: if a challenge is pending, treat args as code; otherwise set PIN
        CommandMeta pinMeta = cm.metaBuilder("pin").build();
        // /pin does two things: while a challenge is pending for the player, the first argument is
        // checked as the code; otherwise it sets a new PIN.
        cm.register(pinMeta, (SimpleCommand) invocation -> {
            // Console and other non-player sources are ignored without a reply.
            if (!(invocation.source() instanceof Player player)) return;
            String[] args = invocation.arguments();
            if (pinService.isPending(player.getUniqueId())) {
                if (args.length < 1) {
                    // When a challenge is pending but no code was given, the prompt is sent again
                    // with %timeout% replaced by the timeout clamped to at least 5; a configured 3
                    // shows as 5.
                    player.sendMessage(MessageUtil.colorize(config.messages.pinPrompt.replace("%timeout%", String.valueOf(Math.max(5, config.security.pinTimeoutSeconds)))));
                    return;
                }
                // Only the first argument is used; any extra arguments are ignored.
                boolean ok = pinService.tryVerify(player.getUniqueId(), args[0]);
                player.sendMessage(MessageUtil.colorize(ok ? config.messages.pinSuccess : config.messages.pinFailure));
            } else {
                if (args.length >= 1) {
                    boolean ok = pinService.setPin(player, args[0]);
                    // This reply text is fixed in code rather than read from the config messages.
                    player.sendMessage(MessageUtil.colorize(ok ? "&aPIN set." : "&cInvalid PIN."));
                } else {
                    player.sendMessage(MessageUtil.colorize("&eUsage: /pin <code>"));
                }
            }
        });
        // Explicit /setpin
        CommandMeta setPinMeta = cm.metaBuilder("setpin").build();
        // Works like the non-pending branch of /pin, but sets a PIN even while a challenge is
        // pending.
        cm.register(setPinMeta, (SimpleCommand) invocation -> {
            if (!(invocation.source() instanceof Player player)) return;
            String[] args = invocation.arguments();
            if (args.length < 1) { player.sendMessage(MessageUtil.colorize("&eUsage: /setpin <code>")); return; }
            boolean ok = pinService.setPin(player, args[0]);
            player.sendMessage(MessageUtil.colorize(ok ? "&aPIN set." : "&cInvalid PIN."));
        });
        // Reset the player's own PIN; allowed only when Mojang is up
        CommandMeta resetPinMeta = cm.metaBuilder("resetpin").build();
        cm.register(resetPinMeta, (SimpleCommand) invocation -> {
            if (!(invocation.source() instanceof Player player)) return;
            // Resetting is refused while the monitor says Mojang auth should not be attempted, so
            // a PIN cannot be cleared during fallback.
            if (!serviceMonitor.shouldAttemptMojangAuth()) {
                player.sendMessage(MessageUtil.colorize(config.messages.pinResetOnlyOnline));
                return;
            }
            boolean ok = pinService.clearPin(player);
            // A false result from clearPin is reported to the player as having no PIN to clear.
            player.sendMessage(MessageUtil.colorize(ok ? config.messages.pinResetSuccess : "&cNo PIN to clear."));
        });

        logger.info("DownAuth initialized. Fallback enabled: {}", config.authentication.enableFallback);
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Null when startup threw before the task was scheduled; errors from cancel are swallowed
        // so shutdown continues.
        if (healthTask != null) {
            try { healthTask.cancel(); } catch (Exception ignored) {}
        }
    }
}
