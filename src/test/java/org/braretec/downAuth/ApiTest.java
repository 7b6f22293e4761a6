/*
 * Exercises DownAuth's public API on a running proxy: admin calls that block a player's next
 * fallback login, including across a restart, and the example plugin's /authinfo command, which
 * answers only holders of its permission. Seeding logs each player in three times while Mojang is
 * up, giving every seeded session three successful logins.
 */
package org.braretec.downAuth;

import static org.braretec.downAuth.Harness.P1;
import static org.braretec.downAuth.Harness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.braretec.downAuth.api.AuthFallbackAPI;
import org.braretec.downAuth.api.DownAuthProvider;
import org.braretec.downAuth.model.CachedSession;
import org.braretec.example.DownAuthExample;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {
    @TempDir Path root;

    @Test
    void requireMojangAuthAndInvalidateSessionDenyTheNextFallbackLogin() throws Exception {
        String p2 = "22222222-2222-3333-4444-555555555555";
        String[] logins = {login("p1", P1, "203.0.113.5"), login("p2", p2, "203.0.113.5")};
        // Empty yaml means Harness.UP alone; the three repeats per player make the
        // successful-login count of 3 that is checked below.
        Harness.seed(root, "", logins[0], logins[0], logins[0], logins[1], logins[1], logins[1]);
        // With DOWN's threshold of 1, the API already reports Mojang unavailable once the harness
        // is built.
        try (Harness h = new Harness(root, Harness.DOWN)) {
            AuthFallbackAPI api = DownAuthProvider.get();
            assertFalse(api.areMojangServicesAvailable());
            CachedSession session = api.getCachedSession(UUID.fromString(P1)).orElseThrow();
            assertEquals("p1 203.0.113.5 3", session.getUsername() + " " + session.getLastKnownIp() + " " + session.getSuccessfulLogins());

            api.requireMojangAuth(session.getPlayerUuid());
            assertEquals("denied p1: Authentication servers down. Staff account requires online authentication.\n", h.run(logins[0]));

            api.invalidateSession(UUID.fromString(p2));
            assertEquals("denied p2: Your session has expired. Please try again when auth servers are online.\n", h.run(logins[1]));
            // p1's denial adds nothing here; p2's invalidation yields onSessionExpired first, then
            // onMojangAuthFailed with reason Session expired.
            assertEquals(List.of("onSessionExpired " + p2, "onMojangAuthFailed p2: Session expired"), h.recorder.seen);
        }
        // A second harness on the same root restarts the proxy over the files the first one left.
        try (Harness h = new Harness(root, Harness.DOWN)) {
            assertTrue(h.run(login("p2", p2, "203.0.113.5")).startsWith("denied p2"), "invalidation outlives a restart");
        }
    }

    @Test
    void exampleAuthInfoIsForAdminsOnly() throws Exception {
        try (Harness h = new Harness(root, Harness.UP)) {
            ((DownAuthExample) h.proxy.load(DownAuthExample.class.getName())).onProxyInitialization(new ProxyInitializeEvent());
            h.run(login("p1", P1, "203.0.113.5"), login("admin", Harness.ADMIN, "203.0.113.6 admin"));
            // Denied at the permission check, before UUID parsing or the invalidate action, so
            // admin's session is untouched.
            assertEquals("p1 <- You don't have permission to use /authinfo.\n", h.run("cmd p1 authinfo " + Harness.ADMIN + " invalidate"));
            assertTrue(h.run("cmd admin authinfo " + P1).contains("cached session: p1 last IP 203.0.113.5, 1 logins"));
        }
    }
}
