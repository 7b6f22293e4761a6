package org.braretec.downAuth.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration data object for DownAuth plugin.
 *
 * <p>This configuration contains all settings for:
 * <ul>
 *   <li>Authentication behavior and timeouts</li>
 *   <li>Session caching (JSON/database storage)</li>
 *   <li>Security features (PIN, IP validation, geo-checks)</li>
 *   <li>Monitoring and health checks</li>
 *   <li>User-facing messages</li>
 * </ul>
 */
public class PluginConfig {

    /**
     * Authentication-related settings controlling how auth fallback works.
     *
     * <p>Controls fallback behavior, timeouts, and retry logic when Mojang
     * authentication servers are unavailable.
     */
    public static class AuthenticationConfig {
        /**
         * Enable fallback authentication when Mojang is down.
         * <p>When false, players cannot join during auth outages.
         * <p>Default: {@code true}
         */
        public boolean enableFallback = true;

        /**
         * Timeout in milliseconds for Mojang authentication checks.
         * <p>How long to wait for Mojang API responses before considering them down.
         */
        public int mojangTimeout = 5000;

        /**
         * Number of retry attempts for Mojang authentication.
         */
        public int mojangRetries = 2;

        /**
         * Delay in milliseconds between retry attempts.
         */
        public int retryDelay = 1000;
    }

    /**
     * Session cache storage and behavior configuration.
     *
     * <p>Controls how cached player sessions are stored, validated, and cleaned up.
     * Supports both JSON and database storage types.
     */
    public static class SessionCacheConfig {
        /**
         * Maximum age of cached sessions in hours before they expire.
         * <p>Sessions older than this are not used for fallback authentication.
         * <p>Default: {@code 72} hours (3 days)
         */
        public int maxSessionAgeHours = 72;

        /**
         * Storage type for cached sessions.
         * <p>Default: {@code "JSON"}
         */
        public String storageType = "JSON";

        /**
         * If true, require exact IP match for session validation.
         * <p>When false, sessions can be used from different IPs.
         * <p>Default: {@code true} (more secure)
         */
        public boolean strictIpCheck = true;

        /**
         * If true, allow IP range matching for dynamic IPs.
         * <p>Allows reconnections from the same subnet (e.g., 192.168.1.x).
         * <p>Default: {@code true}
         */
        public boolean allowIpRangeMatch = true;

        /**
         * If true, clean up expired sessions on plugin startup.
         * <p>Removes sessions older than {@code maxSessionAgeHours}.
         * <p>Default: {@code true}
         */
        public boolean cleanupOnStartup = true;

        /**
         * IPv4 CIDR prefix for range matching.
         * <p>Lower values = larger ranges (e.g., /24 = 256 IPs in subnet).
         * <p>Default: {@code 24} (typical home network)
         */
        public int ipv4RangePrefix = 24;

        /**
         * IPv6 CIDR prefix for range matching.
         * <p>Default: {@code 64}
         */
        public int ipv6RangePrefix = 64;

        /**
         * Database connection settings for database storage.
         */
        public DatabaseConfig database = new DatabaseConfig();
    }

    /**
     * Nested configuration for database storage settings.
     */
    public static class DatabaseConfig {
        public String host = "localhost";

        /**
         * Default MySQL port.
         */
        public int port = 3306;

        public String database = "minecraft_sessions";

        public String username = "minecraft";

        public String password = "secure_password";
    }

    /**
     * Security features configuration (PIN verification, IP validation, etc).
     *
     * <p>Controls additional security measures beyond basic session caching.
     */
    public static class SecurityConfig {
        /**
         * Minimum number of successful logins before allowing fallback auth.
         * <p>Prevents new players from using fallback immediately.
         * <p>Default: {@code 3} successful logins required
         */
        public int minLoginHistory = 3;

        /**
         * Maximum failed fallback auth attempts before temporarily blocking.
         * <p>Prevents brute force attacks using cached sessions.
         * <p>Default: {@code 10} attempts
         */
        public int maxFailedAttempts = 10;

        /**
         * Duration in minutes to temporarily block after max failed attempts.
         * <p>Applies after {@code maxFailedAttempts} failures.
         */
        public int failureBanDurationMinutes = 30;

        /**
         * If true, require player to have recent activity (logged in recently).
         * <p>Prevents use of very old cached sessions.
         * <p>Default: {@code true}
         */
        public boolean requireRecentActivity = true;

        /**
         * Number of days to consider as "recent activity".
         * <p>Only applies when {@code requireRecentActivity} is true.
         */
        public int recentActivityDays = 30;

        /**
         * Alert admins when fallback authentication is used.
         * <p>Default: {@code true}
         */
        public boolean alertOnFallback = true;

        /**
         * Lock-list by UUID strings: players here are denied fallback and must
         * authenticate online during outages.
         */
        public List<String> requireMojangAuth = new ArrayList<>();

        /**
         * Enable geo/ASN checks and change detection.
         * <p>Default: {@code true}
         */
        public boolean enableGeoChecks = true;

        /**
         * Alert admins when player's geo/ASN changes across sessions.
         * <p>Default: {@code true}
         */
        public boolean alertOnGeoChange = true;

        /**
         * Deny connection if detected geo change during outage.
         * <p>Default: {@code false}
         */
        public boolean denyOnGeoChange = false;

        /**
         * Require a PIN verification step when logging in during outages, if a PIN is set.
         * <p>Default: {@code false}
         */
        public boolean requirePinOnFallback = false;

        /**
         * Time limit for PIN entry in seconds.
         */
        public int pinTimeoutSeconds = 60;

        /**
         * Minimum PIN length.
         */
        public int pinMinLength = 6;

        /**
         * Deny fallback auth during outages if client ASN matches any of these ASN numbers.
         * <p>Default: empty list (no ASN deny-list)
         */
        public List<Integer> blockedAsns = new ArrayList<>();

        /**
         * Maximum failed fallback attempts allowed from a single subnet.
         * <p>Prevents distributed brute-force from within the same network.
         */
        public int maxFailedAttemptsPerSubnet = 30;

        /**
         * Maximum failed fallback attempts allowed from a single ASN.
         */
        public int maxFailedAttemptsPerAsn = 100;
    }

    /**
     * Monitoring and health check configuration.
     *
     * <p>Controls how the plugin monitors Mojang service availability and
     * tracks performance metrics.
     */
    public static class MonitoringConfig {
        /**
         * Interval in seconds between Mojang service health checks.
         * <p>Lower values detect outages faster but increase API calls.
         * <p>Default: {@code 30} seconds (every half minute)
         */
        public int healthCheckIntervalSeconds = 30;

        /**
         * Number of consecutive failures before marking Mojang as down.
         * <p>Prevents false alerts from temporary network hiccups.
         * <p>Default: {@code 3} failures
         */
        public int failureThreshold = 3;

        /**
         * Enable detailed statistics tracking.
         * <p>Default: {@code true}
         */
        public boolean enableStatistics = true;

        /**
         * Enable performance metrics collection.
         * <p>Default: {@code true}
         */
        public boolean enableMetrics = true;

        /**
         * Enable audit logging.
         * <p>Default: {@code true}
         */
        public boolean enableAuditLog = true;

        /**
         * Timeout in milliseconds for geo lookup HTTP requests.
         */
        public int geoLookupTimeoutMillis = 2000;

        /**
         * Provider URL template for geo/ASN lookups.
         * Use "{ip}" placeholder. Example: https://ipwho.is/{ip}?fields=ip,country_code,connection
         */
        public String geoProviderUrl = "https://ipwho.is/{ip}?fields=ip,country_code,connection";

        /**
         * TTL in seconds for caching geo/ASN results.
         * <p>When > 0, identical IP lookups within the TTL window return the
         * cached value without issuing a network request.
         */
        public int geoCacheTtlSeconds = 300; // 5 minutes default
    }

    /**
     * User-facing messages shown during various scenarios.
     *
     * <p>Messages support color codes using {@code &} character (e.g., {@code &c} for red).
     * Use {@code %timeout%} placeholder where applicable for timeout values.
     */
    public static class MessagesConfig {
        /**
         * Message shown when player joins using fallback authentication.
         */
        public String fallbackAuthActive = "Authentication servers are down. Using cached session.";

        /**
         * Message shown when cache lookup fails during fallback.
         */
        public String fallbackAuthFailed = "Cannot authenticate: No cached session found.";

        /**
         * Message shown when cached session has expired.
         */
        public String sessionExpired = "Your session has expired. Please try again when auth servers are online.";

        /**
         * Message sent to joining players when auth servers are down.
         */
        public String mojangDownNotice = "Mojang authentication servers appear to be down.";

        /**
         * PIN prompt message shown during fallback login when PIN verification is required.
         * Supports %timeout% placeholder for countdown text.
         */
        public String pinPrompt = "&ePlease verify your identity: use &6/pin <code>&e within &6%timeout%s";

        /** Message on successful PIN entry. */
        public String pinSuccess = "&aVerification successful.";

        /** Message on failed PIN verification. */
        public String pinFailure = "&cIncorrect PIN.";

        /** Message for geo change deny. */
        public String geoDenied = "&cConnection denied due to location or network change. Please try again later.";

        /** Notice shown when PIN verification is required but player has not set a PIN. */
        public String pinRequiredNotice = "&ePins are required during auth outages. Set your PIN with &6/setpin <code>&e.";

        /** Message when a PIN reset is attempted while auth servers are down. */
        public String pinResetOnlyOnline = "&cYou can only reset your PIN when auth servers are online.";

        /** Message after successful PIN reset. */
        public String pinResetSuccess = "&aYour PIN has been cleared.";
    }

    /**
     * A new PluginConfig starts with every section non-null. The listener reads
     * config.authentication, config.security and config.messages without null checks.
     */
    public AuthenticationConfig authentication = new AuthenticationConfig();
    public SessionCacheConfig sessionCache = new SessionCacheConfig();
    public SecurityConfig security = new SecurityConfig();
    public MonitoringConfig monitoring = new MonitoringConfig();
    public MessagesConfig messages = new MessagesConfig();
}
