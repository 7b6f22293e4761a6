/*
 * Unit-tests the cached-session checks and IP range matching against policies built from the
 * default config with small edits.
 */
package org.braretec.downAuth.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.function.Consumer;

import org.braretec.downAuth.config.PluginConfig;
import org.braretec.downAuth.model.CachedSession;
import org.junit.jupiter.api.Test;

class SecurityRulesTest {
    private static final long HOUR = 3600_000L;

    private static SecurityPolicy policy(Consumer<PluginConfig> edit) {
        PluginConfig config = new PluginConfig();
        edit.accept(config);
        return new SecurityPolicy(config);
    }

    private static String reason(int logins, long age, String ip, SecurityPolicy policy) {
        CachedSession s = new CachedSession(UUID.randomUUID(), "p1");
        s.setSuccessfulLogins(logins);
        s.setLastKnownIp("203.0.113.5");
        s.setLastAuthTimestamp(System.currentTimeMillis() - age);
        return new SecurityValidator().validateCachedSession(s, ip, policy).getReason();
    }

    @Test
    void cachedSessionNeedsRecentAuthEnoughLoginsAndTheSameNetwork() {
        SecurityPolicy defaults = policy(c -> { });
        assertNull(reason(3, 71 * HOUR, "203.0.113.99", defaults));
        assertEquals("Session expired", reason(3, 73 * HOUR, "203.0.113.5", defaults));
        assertEquals("Insufficient login history", reason(2, 0, "203.0.113.5", defaults));
        assertEquals("IP mismatch", reason(3, 0, "203.0.114.5", defaults));
        // A 240 h session age still loses to one day of required recent activity, so 25 h expires.
        SecurityPolicy recentDay = policy(c -> {
            c.sessionCache.maxSessionAgeHours = 240;
            c.security.recentActivityDays = 1;
        });
        assertEquals("Session expired", reason(3, 25 * HOUR, "203.0.113.5", recentDay));
    }

    @Test
    void ipRangesFollowTheConfiguredPrefixes() {
        IpValidator ip = new IpValidator();
        SecurityPolicy p = policy(c -> c.sessionCache.ipv4RangePrefix = 20);
        assertTrue(ip.validateIp("203.0.112.1", "203.0.127.254", p));
        assertFalse(ip.validateIp("203.0.112.1", "203.0.128.1", p));
        // The IPv6 pair shares 2001:db8:1:2 and matches; changing the fourth group to 3 does not.
        assertTrue(ip.validateIp("2001:db8:1:2::1", "2001:db8:1:2:ffff::9", p));
        assertFalse(ip.validateIp("2001:db8:1:2::1", "2001:db8:1:3::1", p));
        assertFalse(ip.validateIp("203.0.113.5", "2001:db8::1", p));
        assertFalse(ip.validateIp("203.0.113.5", "203.0.113.6", policy(c -> c.sessionCache.allowIpRangeMatch = false)));
        assertTrue(ip.validateIp("203.0.113.5", "198.51.100.1", policy(c -> c.sessionCache.strictIpCheck = false)));
    }
}
