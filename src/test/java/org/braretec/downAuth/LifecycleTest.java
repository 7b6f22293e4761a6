/*
 * Checks the plugin's startup and shutdown. Covered: defaults written on first start, an edited
 * config honoured, stale session files removed at startup, and the scheduled task cancelled on
 * proxy shutdown.
 */
package org.braretec.downAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.braretec.downAuth.api.DownAuthProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir Path root;

    @Test
    void firstStartWritesDefaultsAndRegistersCommandsAndApi() throws Exception {
        // System.err is captured during construction to catch the init log line. It is restored at
        // once so assertion output is not swallowed, and the finally restores it if construction
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try (Harness h = new Harness(root, null)) {
            System.setErr(err);
            assertTrue(Files.readString(h.data.resolve("config.yml")).contains("failure-threshold: 3"));
            assertTrue(Files.isDirectory(h.data.resolve("sessions")));
            assertTrue(Files.exists(h.data.resolve("audit.log")));
            for (String command : new String[] {"pin", "setpin", "resetpin"}) {
                // Each command returning true for a null source with no arguments shows it was
                // registered.
                assertTrue(h.proxy.getCommandManager().execute(null, command, new String[0]), command);
            }
            assertTrue(DownAuthProvider.get().areMojangServicesAvailable());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("DownAuth initialized"), log.toString());
    }

    @Test
    void editedConfigIsRead() throws Exception {
        try (Harness h = new Harness(root, Harness.DOWN + "  enable-audit-log: false\nauthentication:\n  enable-fallback: false\n")) {
            // No session was seeded, yet the denial names disabled fallback rather than the
            // missing session.
            assertEquals("denied p1: Auth servers down and fallback disabled.\n", h.run(Harness.login("p1", Harness.P1, "203.0.113.5")));
        }
        // Read after close: with enable-audit-log off, the audit file was never created.
        assertFalse(Files.exists(root.resolve("plugins/downauth/audit.log")));
    }

    @Test
    void startupCleanupRemovesOnlySessionsOlderThanMaxAge() throws Exception {
        Harness.seed(root, "", Harness.login("p1", Harness.P1, "203.0.113.5"), Harness.login("admin", Harness.ADMIN, "203.0.113.5"));
        Path old = root.resolve("plugins/downauth/sessions/" + Harness.P1 + ".json");
        JsonObject json = com.google.gson.JsonParser.parseString(Files.readString(old)).getAsJsonObject();
        // Moves p1's last auth 73 hours back; admin's file keeps its fresh timestamp, so only p1's
        // file should go.
        json.addProperty("lastAuthTimestamp", System.currentTimeMillis() - 73 * 3600_000L);
        Files.writeString(old, json.toString());
        // Cleanup runs during this restart's startup, before any login.
        try (Harness h = new Harness(root, Harness.UP)) {
            assertFalse(Files.exists(old));
            assertTrue(Files.exists(h.data.resolve("sessions/" + Harness.ADMIN + ".json")));
        }
    }

    @Test
    void shutdownCancelsTheHealthTask() throws Exception {
        try (Harness h = new Harness(root, Harness.UP)) {
            // Exactly one task is scheduled for the plugin before shutdown.
            assertEquals(1, h.proxy.getScheduler().tasksByPlugin(h.plugin).size());
            h.proxy.getEventManager().fire(new ProxyShutdownEvent());
            assertTrue(h.proxy.getScheduler().tasksByPlugin(h.plugin).isEmpty());
        }
    }
}
