/*
 * Runs a per-player PIN check. requireVerification records a deadline in pendingUntil, prompts the
 * player and schedules a disconnect for when the deadline passes. tryVerify hashes the entered
 * code with SHA-256 and compares it with the session's stored hash, clearing the pending entry on
 * a match. setPin and clearPin write the hash through SessionCache. The scheduled timeout task and
 * tryVerify share pendingUntil, so whichever removes the entry first decides the outcome.
 */
package org.braretec.downAuth.pin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.braretec.downAuth.config.PluginConfig;
import org.braretec.downAuth.model.CachedSession;
import org.braretec.downAuth.session.SessionCache;
import org.braretec.downAuth.util.AuditLogger;
import org.braretec.downAuth.util.MessageUtil;
import org.braretec.downAuth.util.SecurityUtils;

public class PinService {

    private final Logger logger;
    private final ProxyServer proxy;
    private final SessionCache sessions;
    private final PluginConfig config;
    private final AuditLogger audit;
    private final Object pluginOwner;
    /**
     * Maps a player UUID to a deadline in epoch milliseconds; an entry past its deadline is
     * treated as not pending even before the timeout task removes it.
     */
    private final Map<UUID, Long> pendingUntil = new ConcurrentHashMap<>();

    public PinService(Logger logger, ProxyServer proxy, SessionCache sessions, PluginConfig config, AuditLogger audit, Object pluginOwner) {
        this.logger = logger;
        this.proxy = proxy;
        this.sessions = sessions;
        this.config = config;
        this.audit = audit;
        this.pluginOwner = pluginOwner;
    }

    public boolean isPending(UUID uuid) {
        Long until = pendingUntil.get(uuid);
        return until != null && until > System.currentTimeMillis();
    }

    public void requireVerification(Player player, CachedSession session) {
        // Enforces at least 5 seconds; a configured 0 gives a deadline of now plus 5,000 ms and a
        // 5-second prompt.
        int timeout = Math.max(5, config.security.pinTimeoutSeconds);
        long until = System.currentTimeMillis() + timeout * 1000L;
        pendingUntil.put(player.getUniqueId(), until);
        String msg = config.messages.pinPrompt.replace("%timeout%", String.valueOf(timeout));
        player.sendMessage(MessageUtil.colorize(msg));
        if (audit != null) {
            audit.log("PIN_REQUIRED username=" + player.getUsername() + " uuid=" + player.getUniqueId());
        }

        // Schedule timeout
        proxy.getScheduler().buildTask(pluginOwner, () -> {
            // The two-argument remove only succeeds if the entry still holds this exact deadline.
            // If the player already verified, or a later requireVerification replaced the
            // deadline, an older timer does nothing instead of disconnecting the player.
            if (pendingUntil.remove(player.getUniqueId(), until)) {
                player.disconnect(MessageUtil.colorize(config.messages.pinFailure));
                if (audit != null) {
                    audit.log("PIN_TIMEOUT username=" + player.getUsername() + " uuid=" + player.getUniqueId());
                }
            }
        }).delay(Duration.ofSeconds(timeout)).schedule();
    }

    /**
     * A wrong code returns false but leaves the pending entry, so the player can retry until the
     * deadline.
     */
    public boolean tryVerify(UUID uuid, String code) {
        if (!isPending(uuid)) {
            return false;
        }
        CachedSession s = sessions.getSession(uuid);
        if (s == null || s.getPinHash() == null) {
            return false;
        }
        String hash = SecurityUtils.sha256Hex(code);
        // String.equals is case-sensitive, so the stored hash must use the same hex letter case
        // that sha256Hex produces.
        if (!hash.equals(s.getPinHash())) {
            return false;
        }
        pendingUntil.remove(uuid);
        return true;
    }

    public boolean setPin(Player player, String code) {
        // A null code or one shorter than pinMinLength is rejected; no maximum length or character
        // rule is applied here.
        if (code == null || code.length() < config.security.pinMinLength) {
            return false;
        }
        CachedSession s = sessions.getSession(player.getUniqueId());
        // Creates a record when none is cached, so a PIN can be set before any cached login; such
        // a record starts with zero successful logins.
        if (s == null) {
            s = new CachedSession(player.getUniqueId(), player.getUsername());
        }
        s.setPinHash(SecurityUtils.sha256Hex(code));
        sessions.updateSession(player.getUniqueId(), player.getUsername(), player.getRemoteAddress().getAddress().getHostAddress(), s);
        if (audit != null) {
            audit.log("PIN_SET username=" + player.getUsername() + " uuid=" + player.getUniqueId());
        }
        return true;
    }

    /**
     * Returns false when no session is cached. After clearing, tryVerify returns false for this
     * player because the hash is null.
     */
    public boolean clearPin(Player player) {
        CachedSession s = sessions.getSession(player.getUniqueId());
        if (s == null) {
            return false;
        }
        s.setPinHash(null);
        sessions.updateSession(player.getUniqueId(), player.getUsername(), player.getRemoteAddress().getAddress().getHostAddress(), s);
        if (audit != null) {
            audit.log("PIN_CLEARED username=" + player.getUsername() + " uuid=" + player.getUniqueId());
        }
        return true;
    }
}
