/*
 * Reads config.yml from the plugin data directory into a PluginConfig, writing a commented default
 * file first when none exists. SnakeYAML parses the file into nested maps, and fromMap copies each
 * known key, section by section, onto a freshly built PluginConfig. Each lookup is lenient: a
 * missing section becomes an empty map, and a missing or unusable value keeps the default that
 * PluginConfig already holds, so a partial or empty file still yields a complete configuration.
 * I/O errors surface as IOException, while malformed YAML surfaces as a runtime exception from the
 * parser.
 */
package org.braretec.downAuth.config;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.Yaml;

public final class ConfigLoader {
    private ConfigLoader() {}

    /**
     * Creates the data directory, including parents, when it is missing. The default file is
     * written only when config.yml is absent, so an existing file is never overwritten; either
     * way, the result comes from parsing the file on disk.
     */
    public static PluginConfig loadOrCreate(Path dataDir) throws IOException {
        if (!Files.exists(dataDir)) {
            Files.createDirectories(dataDir);
        }
        Path configPath = dataDir.resolve("config.yml");
        if (!Files.exists(configPath)) {
            writeDefaultConfig(configPath);
        }
        return load(configPath);
    }

    public static PluginConfig load(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            Yaml yaml = new Yaml();
            // An empty file makes load return null, and a file whose top level is a list or a
            // scalar is not a Map either. Both fall back to an empty root map, which gives an
            // all-default config. Nested keys are assumed to be strings by the cast.
            Object o = yaml.load(in);
            Map<String, Object> root = o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
            return fromMap(root);
        }
    }

    private static void writeDefaultConfig(Path path) throws IOException {
        // The default text fills the session-cache, security, monitoring and messages sections. It
        // has no authentication section, so those four values come from PluginConfig until an
        // admin adds one.
        String defaultYaml = "# Authentication Fallback Plugin Configuration\n" +
                "session-cache:\n" +
                "  # How long cached sessions remain valid (hours)\n" +
                "  max-session-age: 72\n" +
                "  # Storage backend: JSON, SQLITE, MYSQL, REDIS\n" +
                "  storage-type: \"JSON\"\n" +
                "  # Require IP match for cached session validation\n" +
                "  strict-ip-check: true\n" +
                "  # Allow IP changes if same network range\n" +
                "  allow-ip-range-match: true\n" +
                "  # Range prefixes used when allow-ip-range-match is true\n" +
                "  ipv4-range-prefix: 24\n" +
                "  ipv6-range-prefix: 64\n" +
                "  # Clean expired sessions on startup\n" +
                "  cleanup-on-startup: true\n" +
                "  # Database settings (for SQLITE/MYSQL/REDIS)\n" +
                "  database:\n" +
                "    host: \"localhost\"\n" +
                "    port: 3306\n" +
                "    database: \"minecraft_sessions\"\n" +
                "    username: \"minecraft\"\n" +
                "    password: \"secure_password\"\n" +
                "security:\n" +
                "  min-login-history: 3\n" +
                "  max-failed-attempts: 10\n" +
                "  failure-ban-duration: 30\n" +
                "  require-recent-activity: true\n" +
                "  recent-activity-days: 30\n" +
                "  alert-on-fallback: true\n" +
                "  enable-geo-checks: true\n" +
                "  alert-on-geo-change: true\n" +
                "  deny-on-geo-change: false\n" +
                "  require-pin-on-fallback: false\n" +
                "  pin-timeout-seconds: 60\n" +
                "  pin-min-length: 6\n" +
                "  max-failed-attempts-per-subnet: 30\n" +
                "  max-failed-attempts-per-asn: 100\n" +
                "  blocked-asns: []\n" +
                "  require-mojang-auth: []\n" +
                "monitoring:\n" +
                "  health-check-interval: 30\n" +
                "  failure-threshold: 3\n" +
                "  enable-statistics: true\n" +
                "  enable-metrics: true\n" +
                "  enable-audit-log: true\n" +
                "  geo-lookup-timeout: 2000\n" +
                "  geo-provider-url: \"https://ipwho.is/{ip}?fields=ip,country_code,connection\"\n" +
                "  geo-cache-ttl: 300\n" +
                "messages:\n" +
                "  fallback-auth-active: \"&eAuthentication servers are down. Using cached session.\"\n" +
                "  fallback-auth-failed: \"&cCannot authenticate: No cached session found.\"\n" +
                "  session-expired: \"&cYour session has expired. Please try again when auth servers are online.\"\n" +
                "  mojang-down-notice: \"&7Mojang authentication servers appear to be down.\"\n" +
                "  pin-prompt: \"&ePlease verify your identity: use &6/pin <code>&e within &6%timeout%s\"\n" +
                "  pin-success: \"&aVerification successful.\"\n" +
                "  pin-failure: \"&cIncorrect PIN.\"\n" +
                "  geo-denied: \"&cConnection denied due to location or network change. Please try again later.\"\n";
        // With no options, newOutputStream creates the file or truncates an existing one. The text
        // is written as UTF-8, and the try block closes both the writer and the stream.
        try (OutputStream out = Files.newOutputStream(path); BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8))) {
            w.write(defaultYaml);
        }
    }

    @SuppressWarnings("unchecked")
    private static PluginConfig fromMap(Map<String, Object> root) {
        // Starts from PluginConfig's own defaults. Each lookup passes the current field value as
        // its fallback, so any key that is absent or unparseable leaves that default in place; for
        // example, mojang-timeout: "abc" keeps the default timeout.
        PluginConfig cfg = new PluginConfig();
        Map<String, Object> auth = child(root, "authentication");
        cfg.authentication.enableFallback = getBool(auth, "enable-fallback", cfg.authentication.enableFallback);
        cfg.authentication.mojangTimeout = getInt(auth, "mojang-timeout", cfg.authentication.mojangTimeout);
        cfg.authentication.mojangRetries = getInt(auth, "mojang-retries", cfg.authentication.mojangRetries);
        cfg.authentication.retryDelay = getInt(auth, "retry-delay", cfg.authentication.retryDelay);

        Map<String, Object> sc = child(root, "session-cache");
        // The value is in hours; DownAuth multiplies it to milliseconds for the startup cleanup.
        cfg.sessionCache.maxSessionAgeHours = getInt(sc, "max-session-age", cfg.sessionCache.maxSessionAgeHours);
        cfg.sessionCache.storageType = getString(sc, "storage-type", cfg.sessionCache.storageType);
        cfg.sessionCache.strictIpCheck = getBool(sc, "strict-ip-check", cfg.sessionCache.strictIpCheck);
        cfg.sessionCache.allowIpRangeMatch = getBool(sc, "allow-ip-range-match", cfg.sessionCache.allowIpRangeMatch);
        cfg.sessionCache.cleanupOnStartup = getBool(sc, "cleanup-on-startup", cfg.sessionCache.cleanupOnStartup);
        cfg.sessionCache.ipv4RangePrefix = getInt(sc, "ipv4-range-prefix", cfg.sessionCache.ipv4RangePrefix);
        cfg.sessionCache.ipv6RangePrefix = getInt(sc, "ipv6-range-prefix", cfg.sessionCache.ipv6RangePrefix);

        // The database section is nested inside session-cache. When session-cache is missing,
        // child has already returned an empty map, so this returns an empty map too and every
        // database field keeps its default.
        Map<String, Object> db = child(sc, "database");
        cfg.sessionCache.database.host = getString(db, "host", cfg.sessionCache.database.host);
        cfg.sessionCache.database.port = getInt(db, "port", cfg.sessionCache.database.port);
        cfg.sessionCache.database.database = getString(db, "database", cfg.sessionCache.database.database);
        cfg.sessionCache.database.username = getString(db, "username", cfg.sessionCache.database.username);
        cfg.sessionCache.database.password = getString(db, "password", cfg.sessionCache.database.password);

        Map<String, Object> sec = child(root, "security");
        cfg.security.minLoginHistory = getInt(sec, "min-login-history", cfg.security.minLoginHistory);
        cfg.security.maxFailedAttempts = getInt(sec, "max-failed-attempts", cfg.security.maxFailedAttempts);
        cfg.security.failureBanDurationMinutes = getInt(sec, "failure-ban-duration", cfg.security.failureBanDurationMinutes);
        cfg.security.requireRecentActivity = getBool(sec, "require-recent-activity", cfg.security.requireRecentActivity);
        cfg.security.recentActivityDays = getInt(sec, "recent-activity-days", cfg.security.recentActivityDays);
        cfg.security.alertOnFallback = getBool(sec, "alert-on-fallback", cfg.security.alertOnFallback);
        cfg.security.enableGeoChecks = getBool(sec, "enable-geo-checks", cfg.security.enableGeoChecks);
        cfg.security.alertOnGeoChange = getBool(sec, "alert-on-geo-change", cfg.security.alertOnGeoChange);
        cfg.security.denyOnGeoChange = getBool(sec, "deny-on-geo-change", cfg.security.denyOnGeoChange);
        cfg.security.requirePinOnFallback = getBool(sec, "require-pin-on-fallback", cfg.security.requirePinOnFallback);
        // The /pin handler shows this value to players clamped to at least 5 seconds.
        cfg.security.pinTimeoutSeconds = getInt(sec, "pin-timeout-seconds", cfg.security.pinTimeoutSeconds);
        cfg.security.pinMinLength = getInt(sec, "pin-min-length", cfg.security.pinMinLength);
        cfg.security.maxFailedAttemptsPerSubnet = getInt(sec, "max-failed-attempts-per-subnet", cfg.security.maxFailedAttemptsPerSubnet);
        cfg.security.maxFailedAttemptsPerAsn = getInt(sec, "max-failed-attempts-per-asn", cfg.security.maxFailedAttemptsPerAsn);
        // A missing key, or a value that is not a list (such as a single number), returns null and
        // leaves the default ASN list untouched. A list, even an empty one, replaces it.
        List<Object> blockedAsns = getList(sec, "blocked-asns");
        if (blockedAsns != null) {
            // Clearing first makes the file's list replace the defaults rather than add to them.
            cfg.security.blockedAsns.clear();
            for (Object o : blockedAsns) {
                if (o == null) continue;
                try {
                    // Each entry goes through toString and then parseInt, so 123 and "123" both
                    // add 123, while "AS123" or 1.5 fail to parse and are skipped without any
                    // message.
                    cfg.security.blockedAsns.add(Integer.parseInt(o.toString()));
                } catch (NumberFormatException ignored) {}
            }
        }
        List<Object> forced = getList(sec, "require-mojang-auth");
        if (forced != null) {
            cfg.security.requireMojangAuth.clear();
            // Entries are stored in their string form, so a number 42 becomes "42". Nulls are
            // skipped, and nothing else is checked.
            for (Object o : forced) if (o != null) cfg.security.requireMojangAuth.add(Objects.toString(o));
        }

        Map<String, Object> mon = child(root, "monitoring");
        // DownAuth clamps this value to at least 5 seconds when it schedules the check.
        cfg.monitoring.healthCheckIntervalSeconds = getInt(mon, "health-check-interval", cfg.monitoring.healthCheckIntervalSeconds);
        cfg.monitoring.failureThreshold = getInt(mon, "failure-threshold", cfg.monitoring.failureThreshold);
        cfg.monitoring.enableStatistics = getBool(mon, "enable-statistics", cfg.monitoring.enableStatistics);
        cfg.monitoring.enableMetrics = getBool(mon, "enable-metrics", cfg.monitoring.enableMetrics);
        cfg.monitoring.enableAuditLog = getBool(mon, "enable-audit-log", cfg.monitoring.enableAuditLog);
        cfg.monitoring.geoLookupTimeoutMillis = getInt(mon, "geo-lookup-timeout", cfg.monitoring.geoLookupTimeoutMillis);
        cfg.monitoring.geoProviderUrl = getString(mon, "geo-provider-url", cfg.monitoring.geoProviderUrl);
        cfg.monitoring.geoCacheTtlSeconds = getInt(mon, "geo-cache-ttl", cfg.monitoring.geoCacheTtlSeconds);

        Map<String, Object> msg = child(root, "messages");
        cfg.messages.fallbackAuthActive = getString(msg, "fallback-auth-active", cfg.messages.fallbackAuthActive);
        cfg.messages.fallbackAuthFailed = getString(msg, "fallback-auth-failed", cfg.messages.fallbackAuthFailed);
        cfg.messages.sessionExpired = getString(msg, "session-expired", cfg.messages.sessionExpired);
        cfg.messages.mojangDownNotice = getString(msg, "mojang-down-notice", cfg.messages.mojangDownNotice);
        cfg.messages.pinPrompt = getString(msg, "pin-prompt", cfg.messages.pinPrompt);
        cfg.messages.pinSuccess = getString(msg, "pin-success", cfg.messages.pinSuccess);
        cfg.messages.pinFailure = getString(msg, "pin-failure", cfg.messages.pinFailure);
        cfg.messages.geoDenied = getString(msg, "geo-denied", cfg.messages.geoDenied);
        return cfg;
    }

    /**
     * Returns the nested section only when it really is a map. A missing key, a null value or a
     * scalar such as security: true yields a new empty map, so the getters that follow fall back
     * to defaults instead of throwing.
     */
    private static Map<String, Object> child(Map<String, Object> root, String key) {
        Object o = root.get(key);
        if (o instanceof Map) return (Map<String, Object>) o;
        return new HashMap<>();
    }

    /**
     * Accepts YAML booleans, strings and numbers. "true" in any letter case is true, and any other
     * string, including a quoted "yes", is false. A number is true when nonzero after truncation
     * to int, so 0.5 counts as false. Any other type, or a missing key, returns the default.
     */
    private static boolean getBool(Map<String, Object> map, String key, boolean def) {
        Object v = map.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return def;
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 gives 2. Strings must be plain integers, so "30s"
     * or "2.5" fall back to the default, as does any other type.
     */
    private static int getInt(Map<String, Object> map, String key, int def) {
        Object v = map.get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String) {
            try { return Integer.parseInt((String) v); } catch (NumberFormatException ignored) {}
        }
        return def;
    }

    /**
     * Any non-null value is converted with toString, so the number 3306 becomes "3306" and a
     * nested map becomes its map text. Only a missing key or an explicit null yields the default.
     */
    private static String getString(Map<String, Object> map, String key, String def) {
        Object v = map.get(key);
        return v == null ? def : v.toString();
    }

    /**
     * Null tells the caller the list is not configured, so the caller keeps its defaults. A list
     * is returned as parsed, with elements of any type.
     */
    private static List<Object> getList(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v instanceof List) return (List<Object>) v;
        return null;
    }
}
