/*
 * Velocity listener that lets players join from cached sessions while Mojang authentication is
 * unavailable. onPreLogin rate-limits every login. When the monitor reports Mojang unusable, it
 * checks the lock-list, the cached session, the security validator and blocked ASNs, then forces
 * offline mode and records the session under the connection in fallbackConnections.
 * onGameProfileRequest replaces the offline profile of such connections with the cached one.
 * onPostLogin, run after both, refreshes the cache with profile properties and geo data, records
 * success, handles geo changes, alerts and PIN checks, and clears the per-UUID fallback flag in
 * AuthApi that onPreLogin set.
 */
package org.braretec.downAuth.listener;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.GameProfileRequestEvent;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.util.GameProfile;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.braretec.downAuth.config.PluginConfig;
import org.braretec.downAuth.events.FallbackAuthUsedEvent;
import org.braretec.downAuth.geo.GeoInfo;
import org.braretec.downAuth.geo.GeoService;
import org.braretec.downAuth.model.CachedSession;
import org.braretec.downAuth.monitor.MojangServiceMonitor;
import org.braretec.downAuth.pin.PinService;
import org.braretec.downAuth.security.SecurityCheckResult;
import org.braretec.downAuth.security.SecurityPolicy;
import org.braretec.downAuth.security.SecurityValidator;
import org.braretec.downAuth.session.SessionCache;
import org.braretec.downAuth.util.AuditLogger;
import org.braretec.downAuth.util.MessageUtil;
import org.braretec.downAuth.web.AuthApi;

public class AuthEventListener {

    private final Logger logger;
    private final ProxyServer proxy;
    private final PluginConfig config;
    private final SessionCache sessionCache;
    private final SecurityValidator securityValidator;
    private final SecurityPolicy securityPolicy;
    private final MojangServiceMonitor serviceMonitor;
    private final AuthApi api;
    private final AuditLogger audit;
    private final GeoService geo;
    private final PinService pinService;

    // Track pending fallback auth connections
    private final ConcurrentMap<InboundConnection, CachedSession> fallbackConnections =
        new ConcurrentHashMap<>();

    /**
     * audit, geo and pinService are null-checked at each use, so null turns that feature off; the
     * other dependencies are used without checks.
     */
    public AuthEventListener(Logger logger, ProxyServer proxy, PluginConfig config,
                             SessionCache sessionCache, SecurityValidator securityValidator,
                             SecurityPolicy securityPolicy,
                             MojangServiceMonitor serviceMonitor, AuthApi api, AuditLogger audit,
                             GeoService geo, PinService pinService) {
        this.logger = logger;
        this.proxy = proxy;
        this.config = config;
        this.sessionCache = sessionCache;
        this.securityValidator = securityValidator;
        this.securityPolicy = securityPolicy;
        this.serviceMonitor = serviceMonitor;
        this.api = api;
        this.audit = audit;
        this.geo = geo;
        this.pinService = pinService;
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        InboundConnection conn = event.getConnection();
        String username = event.getUsername();
        UUID providedUuid = event.getUniqueId();
        // An empty string comes back when the connection has no remote address.
        String ip = getIp(conn);

        // Early rate limit (covers IP + subnet + ASN if available)
        String subnetKey = securityValidator.subnetKey(ip, securityPolicy);
        Integer asnForRate = null;
        // The lookup runs before the Mojang check, so every pre-login can cost a geo request; its
        // ASN feeds the per-ASN rate limit.
        if (geo != null) {
            GeoInfo gi = geo.lookup(ip);
            if (gi != null) asnForRate = gi.getAsnNumber();
        }
        // This applies to all logins, online ones included, and denies them before any
        // authentication.
        if (securityValidator.isRateLimitedExtended(ip, providedUuid, securityPolicy, subnetKey, asnForRate)) {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                MessageUtil.colorize("&cRate limited. Try later.")));
            return;
        }

        // Check if Mojang is available
        if (serviceMonitor.shouldAttemptMojangAuth()) {
            // Let Velocity handle authentication normally
            return;
        }

        // Mojang is down - enable fallback if configured
        if (!config.authentication.enableFallback) {
            // With fallback disabled, an outage denies every login that reaches this point.
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                MessageUtil.colorize("&cAuth servers down and fallback disabled.")));
            return;
        }

        // If UUID provided, respect lock-list during outage
        if (providedUuid != null) {
            // A player is locked when AuthApi says so or the configured list holds their UUID.
            // List strings that are not UUIDs, such as "abc", throw IllegalArgumentException and
            // are skipped.
            boolean locked = api.requiresOnline(providedUuid);
            for (String forced : config.security.requireMojangAuth) {
                try {
                    if (UUID.fromString(forced).equals(providedUuid)) {
                        locked = true;
                    }
                } catch (IllegalArgumentException ignored) { }
            }
            if (locked) {
                event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                    MessageUtil.colorize("&cAuthentication servers down. Staff account requires online authentication.")));
                return;
            }
        }

        // Try to get cached session
        CachedSession session = (providedUuid != null)
            ? sessionCache.getSession(providedUuid)
            : sessionCache.getSessionByUsername(username);

        // A missing session counts as a failure for the IP and UUID only; the later failures also
        // count the subnet and the ASN.
        if (session == null) {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                MessageUtil.colorize(config.messages.fallbackAuthFailed)));
            securityValidator.recordFailed(ip, providedUuid);
            api.notifyMojangAuthFailed(providedUuid, username, "No cached session");
            return;
        }

        // Validate session security
        SecurityCheckResult check = securityValidator.validateCachedSession(session, ip, securityPolicy);
        if (!check.isValid()) {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                MessageUtil.colorize(config.messages.sessionExpired)));
            securityValidator.recordFailedExtended(ip, providedUuid, subnetKey, asnForRate);
            // Only the exact reason text "Session expired" triggers the expiry notice, so this
            // depends on the wording SecurityValidator uses.
            if ("Session expired".equals(check.getReason())) {
                api.notifySessionExpired(session.getPlayerUuid());
            }
            api.notifyMojangAuthFailed(session.getPlayerUuid(), username, check.getReason());
            return;
        }

        // Geo/ASN policy: deny if client ASN is explicitly blocked during outage
        if (config.security.enableGeoChecks && geo != null) {
            // The deny list is checked only when it has entries; this second lookup may be served
            // from the geo cache.
            if (!config.security.blockedAsns.isEmpty()) {
                GeoInfo gi = geo.lookup(ip);
                // An unknown ASN, from a null result or a null number, never blocks.
                if (gi != null && gi.getAsnNumber() != null && config.security.blockedAsns.contains(gi.getAsnNumber())) {
                    event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                        MessageUtil.colorize("&cConnection denied (network policy).")));
                    securityValidator.recordFailedExtended(ip, providedUuid, subnetKey, gi.getAsnNumber());
                    api.notifyMojangAuthFailed(session.getPlayerUuid(), username, "Blocked ASN " + gi.getAsnNumber());
                    return;
                }
            }
        }

        // Force offline mode for fallback authentication
        event.setResult(PreLoginEvent.PreLoginComponentResult.forceOfflineMode());

        // Store session for later GameProfileRequestEvent
        fallbackConnections.put(conn, session);
        // The flag is keyed by the session's UUID, not by the UUID the client offered (which may
        // be null), so onPostLogin finds it through player.getUniqueId().
        api.markUsingFallback(session.getPlayerUuid(), true);

        if (audit != null) {
            audit.log("PRELOGIN FALLBACK username=" + username + " uuid=" + session.getPlayerUuid() + " ip=" + ip);
        }

        logger.info("Fallback auth for {} ({}) due to Mojang unavailability.", username, ip);
    }

    @Subscribe
    public void onGameProfileRequest(GameProfileRequestEvent event) {
        // Online-mode profiles are left untouched; only offline connections recorded in onPreLogin
        // get the cached profile.
        if (event.isOnlineMode()) {
            return; // Normal online authentication succeeded
        }

        // The map is keyed by the connection object. Entries leave it only in onPostLogin's alert
        // branch, which matches them by player UUID.
        CachedSession session = fallbackConnections.get(event.getConnection());
        if (session == null) {
            return;
        }

        // Use cached GameProfile
        event.setGameProfile(session.toGameProfile());
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        String ip = getIp(player);
        UUID uuid = player.getUniqueId();
        String username = player.getUsername();

        // Update session from current token/properties and geo info
        List<GameProfile.Property> props = new ArrayList<>(player.getGameProfileProperties());
        // An existing entry is reused so the stored PIN hash and previous geo data carry over;
        // first-time players get a new session.
        CachedSession base = sessionCache.getSession(uuid);
        if (base == null) {
            base = new CachedSession(uuid, username);
        }
        base.setPropertiesFromGameProfile(props);

        // The previous geo values are captured before being overwritten, both to detect a change
        // and to restore them if the login is denied.
        boolean geoChanged = false;
        String prevCountry = base.getCountryCode();
        Integer prevAsn = base.getAsnNumber();
        String prevAsName = base.getAsName();

        if (config.security.enableGeoChecks && geo != null) {
            GeoInfo info = geo.lookup(ip);
            if (info != null) {
                String nowCountry = info.getCountryCode();
                Integer nowAsn = info.getAsnNumber();
                // A change counts only when both the old and new values are known. Country codes
                // compare case-insensitively, so "us" to "US" is no change, and a first record
                // (prev null) is never a change.
                if (nowCountry != null && prevCountry != null && !nowCountry.equalsIgnoreCase(prevCountry)) {
                    geoChanged = true;
                }
                if (nowAsn != null && prevAsn != null && !nowAsn.equals(prevAsn)) {
                    geoChanged = true;
                }
                // The stored values are replaced even with nulls, so a lookup that lacks a country
                // clears the saved one.
                base.setCountryCode(nowCountry);
                base.setAsnNumber(nowAsn);
                base.setAsName(info.getAsName());
            }
        }

        sessionCache.updateSession(uuid, username, ip, base);
        if (audit != null) {
            audit.log("POSTLOGIN CACHE_UPDATE username=" + username + " uuid=" + uuid + " ip=" + ip);
        }

        // Record success
        securityValidator.recordSuccess(ip, uuid);

        // Notify if PIN set is required but not set
        if (securityPolicy.isRequirePinOnFallback()) {
            // This only tells the player; it does not block the login.
            if (base.getPinHash() == null || base.getPinHash().isEmpty()) {
                player.sendMessage(MessageUtil.colorize(config.messages.pinRequiredNotice));
            }
        }

        // Handle deny on geo change during outage
        if (geoChanged) {
            if (audit != null) {
                audit.log("GEO_CHANGE username=" + username + " uuid=" + uuid + " ip=" + ip + " fromCountry=" + prevCountry + " toCountry=" + base.getCountryCode() + " fromASN=" + prevAsn + " toASN=" + base.getAsnNumber());
            }
            // The login is denied only when the policy asks for it and this login used fallback;
            // otherwise the change is just alerted, if alerts are on.
            if (securityPolicy.isDenyOnGeoChange() && api.isUsingFallbackAuth(uuid)) {
                // Keep the previous location so that a reconnect from the new one is seen as a change again
                base.setCountryCode(prevCountry);
                // Saving the restored values overwrites the new location that updateSession stored
                // above.
                base.setAsnNumber(prevAsn);
                base.setAsName(prevAsName);
                sessionCache.saveSession(base);
                player.disconnect(MessageUtil.colorize(config.messages.geoDenied));
                // The flag is cleared here because the return skips the clearing step at the end
                // of the method.
                api.markUsingFallback(uuid, false);
                return;
            } else if (config.security.alertOnGeoChange) {
                String toCountry = base.getCountryCode();
                Integer toAsn = base.getAsnNumber();
                Component msg = MessageUtil.colorize("&eDownAuth: Geo/ASN change for &6" + username + "&e ("
                    + (prevCountry == null ? "?" : prevCountry) + "->" + (toCountry == null ? "?" : toCountry)
                    + ", ASN " + (prevAsn == null ? "?" : prevAsn) + "->" + (toAsn == null ? "?" : toAsn) + ")");
                // The alert goes to every online player with downauth.alert, which can include the
                // player who moved.
                proxy.getAllPlayers().stream()
                    .filter(p -> p.hasPermission("downauth.alert"))
                    .forEach(p -> p.sendMessage(msg));
            }
        }

        // If this was fallback auth, notify admins
        boolean usedFallback = api.isUsingFallbackAuth(uuid);
        // Removing the map entry, firing the event and notifying AuthApi all happen only when
        // alertOnFallback is on.
        if (usedFallback && config.security.alertOnFallback) {
            // Remove from tracking map first
            fallbackConnections.entrySet().removeIf(e ->
                e.getValue() != null && uuid.equals(e.getValue().getPlayerUuid()));

            // The session is read again after the update, so the event carries the refreshed data.
            CachedSession fallback = sessionCache.getSession(uuid);
            proxy.getEventManager().fire(new FallbackAuthUsedEvent(uuid, username, ip, fallback));
            api.notifyFallbackUsed(uuid, username);

            if (audit != null) {
                audit.log("FALLBACK_USED username=" + username + " uuid=" + uuid + " ip=" + ip);
            }

            // Notify admins
            final String message = config.messages.fallbackAuthActive;
            proxy.getAllPlayers().stream()
                .filter(p -> p.hasPermission("downauth.alert"))
                .forEach(p -> p.sendMessage(MessageUtil.colorize(message)));
        }

        // If PIN verification required and player used fallback, start PIN flow
        if (usedFallback && securityPolicy.isRequirePinOnFallback()) {
            // The PIN step runs whether or not alerts are on; a session with no PIN hash is
            // disconnected.
            CachedSession fallback = sessionCache.getSession(uuid);
            if (fallback == null || fallback.getPinHash() == null) {
                // No PIN available to verify against; kick
                player.disconnect(MessageUtil.colorize(config.messages.pinFailure));
                api.markUsingFallback(uuid, false);
                return;
            }
            if (pinService != null) {
                // Without a PinService, verification is skipped and the player stays connected.
                pinService.requireVerification(player, fallback);
            }
        }

        // Clear the fallback flag now that login handling is done
        api.markUsingFallback(uuid, false);
    }

    /**
     * Used for both pre-login connections and players. It returns the numeric host address without
     * the port, the host string when the address is unresolved, and the address's toString for
     * non-socket addresses.
     */
    private static String getIp(InboundConnection conn) {
        if (conn == null || conn.getRemoteAddress() == null) return "";
        if (conn.getRemoteAddress() instanceof InetSocketAddress) {
            InetSocketAddress isa = conn.getRemoteAddress();
            return isa.getAddress() != null ? isa.getAddress().getHostAddress() : isa.getHostString();
        }
        return conn.getRemoteAddress().toString();
    }
}
