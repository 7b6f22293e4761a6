/*
 * Validates a cached session by age, login history and address, and throttles failed logins with
 * hourly counters keyed by IP, UUID, subnet and ASN. The isRateLimited methods only read and roll
 * over windows. The recordFailed methods only increment, and recordSuccess resets the IP and UUID
 * counts. A window starts only when a check sees it expired, so callers check before an attempt
 * and record the outcome afterwards.
 */
package org.braretec.downAuth.security;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.braretec.downAuth.model.CachedSession;

public class SecurityValidator {

    private final IpValidator ipValidator = new IpValidator();

    // counters
    private static class Counter {

        /**
         * windowStart begins at zero, so the first check on a new counter always starts a fresh
         * window and zeroes attempts. Failures recorded before that first check are therefore
         * lost.
         */
        int attempts;
        long windowStart;
    }

    private final Map<String, Counter> ipCounters = new ConcurrentHashMap<>();
    private final Map<UUID, Counter> uuidCounters = new ConcurrentHashMap<>();
    private final Map<String, Counter> subnetCounters = new ConcurrentHashMap<>();
    private final Map<Integer, Counter> asnCounters = new ConcurrentHashMap<>();

    /**
     * Checks run in order (expiry, login history, address) and the first failing check gives the
     * result's reason.
     */
    public SecurityCheckResult validateCachedSession(CachedSession session, String connectingIp, SecurityPolicy policy) {
        if (session == null) {
            return SecurityCheckResult.fail("No cached session");
        }

        // With maxSessionAgeHours 72 (259,200,000 ms) and recentActivityDays 2 (172,800,000 ms),
        // the limit is 2 days; a days value of zero or less leaves only the hour limit.
        long maxAgeMillis = policy.getRecentActivityDays() > 0
                ? Math.min(hoursToMillis(policy.getMaxSessionAgeHours()),
                        daysToMillis(policy.getRecentActivityDays()))
                : hoursToMillis(policy.getMaxSessionAgeHours());

        if (!session.isValid(maxAgeMillis)) {
            return SecurityCheckResult.fail("Session expired");
        }
        if (session.getSuccessfulLogins() < policy.getMinLoginHistory()) {
            return SecurityCheckResult.fail("Insufficient login history");
        }

        if (!ipValidator.validateIp(session.getLastKnownIp(), connectingIp, policy)) {
            return SecurityCheckResult.fail("IP mismatch");
        }

        return SecurityCheckResult.ok();
    }

    /**
     * Uses exact string comparison with no range matching; a null session or null stored address
     * gives false.
     */
    public boolean isSuspiciousLogin(CachedSession session, String ip) {
        return session != null
                && session.getLastKnownIp() != null
                && !session.getLastKnownIp().equals(ip);
    }

    /**
     * With max 5, five failures recorded within the window make this return true until a check
     * more than an hour after windowStart resets it. The IP counter is checked first, and a null
     * UUID skips the UUID counter.
     */
    public boolean isRateLimited(String ip, UUID uuid, SecurityPolicy policy) {
        long now = System.currentTimeMillis();
        final long windowMillis = 60 * 60 * 1000L;
        int max = policy.getMaxFailedAttempts();

        Counter ipCounter = ipCounters.computeIfAbsent(ip, k -> new Counter());
        if (now - ipCounter.windowStart > windowMillis) {
            ipCounter.windowStart = now;
            ipCounter.attempts = 0;
        }
        if (ipCounter.attempts >= max) {
            return true;
        }

        Counter uuidCounter = (uuid != null)
                ? uuidCounters.computeIfAbsent(uuid, k -> new Counter())
                : null;
        if (uuidCounter != null) {
            if (now - uuidCounter.windowStart > windowMillis) {
                uuidCounter.windowStart = now;
                uuidCounter.attempts = 0;
            }
            if (uuidCounter.attempts >= max) {
                return true;
            }
        }

        return false;
    }

    /**
     * The subnet and ASN windows are refreshed only when the IP and UUID checks pass; a null
     * subnetKey or asn skips that counter.
     */
    public boolean isRateLimitedExtended(String ip, UUID uuid, SecurityPolicy policy, String subnetKey, Integer asn) {
        // existing IP/UUID windows
        if (isRateLimited(ip, uuid, policy)) {
            return true;
        }

        long now = System.currentTimeMillis();
        final long windowMillis = 60 * 60 * 1000L;

        if (subnetKey != null) {
            Counter c = subnetCounters.computeIfAbsent(subnetKey, k -> new Counter());
            if (now - c.windowStart > windowMillis) {
                c.windowStart = now;
                c.attempts = 0;
            }
            if (c.attempts >= policy.getMaxFailedAttemptsPerSubnet()) {
                return true;
            }
        }

        if (asn != null) {
            Counter c = asnCounters.computeIfAbsent(asn, k -> new Counter());
            if (now - c.windowStart > windowMillis) {
                c.windowStart = now;
                c.attempts = 0;
            }
            if (c.attempts >= policy.getMaxFailedAttemptsPerAsn()) {
                return true;
            }
        }

        return false;
    }

    public void recordFailed(String ip, UUID uuid) {
        Counter ipCounter = ipCounters.computeIfAbsent(ip, k -> new Counter());
        ipCounter.attempts++;

        Counter uuidCounter = (uuid != null)
                ? uuidCounters.computeIfAbsent(uuid, k -> new Counter())
                : null;
        if (uuidCounter != null) {
            uuidCounter.attempts++;
        }
    }

    /**
     * Increments every counter whose key is given without touching window starts.
     */
    public void recordFailedExtended(String ip, UUID uuid, String subnetKey, Integer asn) {
        recordFailed(ip, uuid);
        if (subnetKey != null) {
            Counter c = subnetCounters.computeIfAbsent(subnetKey, k -> new Counter());
            c.attempts++;
        }
        if (asn != null) {
            Counter c = asnCounters.computeIfAbsent(asn, k -> new Counter());
            c.attempts++;
        }
    }

    /**
     * Resets only the IP and UUID counts and leaves the subnet and ASN counters and all window
     * starts as they are. Counters that do not exist are not created.
     */
    public void recordSuccess(String ip, UUID uuid) {
        Counter ipCounter = ipCounters.get(ip);
        if (ipCounter != null) {
            ipCounter.attempts = 0;
        }
        if (uuid != null) {
            Counter uuidCounter = uuidCounters.get(uuid);
            if (uuidCounter != null) {
                uuidCounter.attempts = 0;
            }
        }
    }

    /**
     * The long literal makes the product long, so 24 hours gives 86,400,000 without int overflow.
     */
    private static long hoursToMillis(int h) {
        return h * 3600_000L;
    }

    private static long daysToMillis(int d) {
        return d * 86400_000L;
    }

    public String subnetKey(String ip, SecurityPolicy policy) {
        try {
            InetAddress addr = InetAddress.getByName(ip);
            int prefix = (addr instanceof Inet4Address)
                    ? policy.getIpv4RangePrefix()
                    : policy.getIpv6RangePrefix();
            byte[] a = addr.getAddress();
            int full = prefix / 8;
            int rem = prefix % 8;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < full; i++) {
                sb.append(a[i] & 0xFF).append('.');
            }
            if (rem > 0 && full < a.length) {
                int mask = (0xFF << (8 - rem));
                int v = (a[full] & 0xFF) & mask;
                sb.append(v);
            }
            sb.append('/').append(prefix);
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
