/*
 * Checks that the loader reads every section, converts loosely typed YAML values and keeps
 * defaults for absent keys.
 */
package org.braretec.downAuth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigLoaderTest {
    @Test
    void readsEachSectionAndKeepsDefaultsForWhatIsMissing(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.yml");
        // Loose values: quoted "12" reads as an int, "true" as a boolean, 0 as false, and in
        // blocked-asns AS1 is dropped while "64513" becomes a number.
        Files.writeString(file, "session-cache:\n  max-session-age: \"12\"\n  database:\n    port: 5432\n"
                + "security:\n  blocked-asns: [64512, AS1, \"64513\"]\n  require-mojang-auth: [x]\n  deny-on-geo-change: \"true\"\n"
                + "monitoring:\n  enable-audit-log: 0\nmessages:\n  pin-success: ok\n");
        PluginConfig c = ConfigLoader.load(file);
        assertEquals(12, c.sessionCache.maxSessionAgeHours);
        assertEquals(5432, c.sessionCache.database.port);
        assertEquals(List.of(64512, 64513), c.security.blockedAsns);
        assertEquals(List.of("x"), c.security.requireMojangAuth);
        assertTrue(c.security.denyOnGeoChange);
        assertFalse(c.monitoring.enableAuditLog);
        assertEquals("ok", c.messages.pinSuccess);
        // Keys absent from the file keep their defaults: a minimum login history of 3 and fallback
        // on.
        assertEquals(3, c.security.minLoginHistory);
        assertTrue(c.authentication.enableFallback);
    }
}
