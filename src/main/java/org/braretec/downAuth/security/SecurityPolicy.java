/*
 * Copies settings from the security and sessionCache sections of PluginConfig into final fields
 * when constructed, giving validators one read-only view. Later config changes do not show up
 * unless a new policy is built. The blocked-ASN list is the same reference the config holds, since
 * it is assigned rather than copied.
 */
package org.braretec.downAuth.security;

import java.util.List;

import org.braretec.downAuth.config.PluginConfig;

public class SecurityPolicy {

    /**
     * SecurityValidator rejects a cached session whose successfulLogins is below this value.
     */
    private final int minLoginHistory;
    /**
     * Limits failures per IP and per UUID within each one-hour window of
     * SecurityValidator.isRateLimited.
     */
    private final int maxFailedAttempts;
    private final int failureBanDurationMinutes;
    private final boolean requireRecentActivity;
    /**
     * When positive, this shortens the allowed session age to the smaller of this many days and
     * maxSessionAgeHours.
     */
    private final int recentActivityDays;
    private final boolean alertOnFallback;
    private final boolean strictIpCheck;
    private final boolean allowIpRangeMatch;
    /**
     * Base session lifetime; SecurityValidator converts it with hour-to-millisecond arithmetic in
     * long.
     */
    private final int maxSessionAgeHours;
    /**
     * The IPv4 and IPv6 prefix lengths drive both range matching in IpValidator and the subnet
     * keys built by SecurityValidator.subnetKey.
     */
    private final int ipv4RangePrefix;
    private final int ipv6RangePrefix;
    private final boolean denyOnGeoChange;
    private final boolean requirePinOnFallback;
    /**
     * PinService reads its timeout from the config directly and raises it to at least 5 seconds,
     * so this copy is not the one that drives the PIN prompt.
     */
    private final int pinTimeoutSeconds;
    /**
     * The subnet and ASN limits are checked against separate hourly counters in
     * SecurityValidator.isRateLimitedExtended.
     */
    private final int maxFailedAttemptsPerSubnet;
    private final int maxFailedAttemptsPerAsn;
    private final List<Integer> blockedAsns;

    public SecurityPolicy(PluginConfig cfg) {
        this.minLoginHistory = cfg.security.minLoginHistory;
        this.maxFailedAttempts = cfg.security.maxFailedAttempts;
        this.failureBanDurationMinutes = cfg.security.failureBanDurationMinutes;
        this.requireRecentActivity = cfg.security.requireRecentActivity;
        this.recentActivityDays = cfg.security.recentActivityDays;
        this.alertOnFallback = cfg.security.alertOnFallback;
        this.strictIpCheck = cfg.sessionCache.strictIpCheck;
        this.allowIpRangeMatch = cfg.sessionCache.allowIpRangeMatch;
        this.maxSessionAgeHours = cfg.sessionCache.maxSessionAgeHours;
        this.ipv4RangePrefix = cfg.sessionCache.ipv4RangePrefix;
        this.ipv6RangePrefix = cfg.sessionCache.ipv6RangePrefix;
        this.denyOnGeoChange = cfg.security.denyOnGeoChange;
        this.requirePinOnFallback = cfg.security.requirePinOnFallback;
        this.pinTimeoutSeconds = cfg.security.pinTimeoutSeconds;
        this.maxFailedAttemptsPerSubnet = cfg.security.maxFailedAttemptsPerSubnet;
        this.maxFailedAttemptsPerAsn = cfg.security.maxFailedAttemptsPerAsn;
        this.blockedAsns = cfg.security.blockedAsns;
    }

    public int getMinLoginHistory() {
        return minLoginHistory;
    }

    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    public int getFailureBanDurationMinutes() {
        return failureBanDurationMinutes;
    }

    public boolean isRequireRecentActivity() {
        return requireRecentActivity;
    }

    public int getRecentActivityDays() {
        return recentActivityDays;
    }

    public boolean isAlertOnFallback() {
        return alertOnFallback;
    }

    public boolean isStrictIpCheck() {
        return strictIpCheck;
    }

    public boolean isAllowIpRangeMatch() {
        return allowIpRangeMatch;
    }

    public int getMaxSessionAgeHours() {
        return maxSessionAgeHours;
    }

    public int getIpv4RangePrefix() {
        return ipv4RangePrefix;
    }

    public int getIpv6RangePrefix() {
        return ipv6RangePrefix;
    }

    public boolean isDenyOnGeoChange() {
        return denyOnGeoChange;
    }

    public boolean isRequirePinOnFallback() {
        return requirePinOnFallback;
    }

    public int getPinTimeoutSeconds() {
        return pinTimeoutSeconds;
    }

    public int getMaxFailedAttemptsPerSubnet() {
        return maxFailedAttemptsPerSubnet;
    }

    public int getMaxFailedAttemptsPerAsn() {
        return maxFailedAttemptsPerAsn;
    }

    public List<Integer> getBlockedAsns() {
        return blockedAsns;
    }
}
