/*
 * Covers the login paths. An online login is cached to disk, and a fallback login during an outage
 * restores the cached profile and notifies admins and other plugins. Also covered are the reasons
 * an outage login is refused and the per-IP failure limit that a success resets.
 */
package org.braretec.downAuth;

import static org.braretec.downAuth.Harness.ADMIN;
import static org.braretec.downAuth.Harness.P1;
import static org.braretec.downAuth.Harness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginTest {
    @TempDir Path root;

    @Test
    void onlineLoginIsCached() throws Exception {
        // Not in try-with-resources: the proxy is closed by hand before the session file is read.
        Harness h = new Harness(root, Harness.UP);
        assertEquals("joined p1 " + P1 + " online properties=1\n", h.run(login("p1", P1, "203.0.113.5")));
        h.close();
        JsonObject s = h.session(P1);
        assertEquals("p1", s.get("username").getAsString());
        assertEquals("203.0.113.5", s.get("lastKnownIp").getAsString());
        assertEquals(1, s.get("successfulLogins").getAsInt());
        assertTrue(s.get("lastAuthTimestamp").getAsLong() > 0 && s.get("firstAuthTimestamp").getAsLong() > 0);
        assertEquals("textures", s.getAsJsonArray("properties").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(h.audit().contains("POSTLOGIN CACHE_UPDATE username=p1 uuid=" + P1 + " ip=203.0.113.5"));
    }

    @Test
    void fallbackLoginRestoresTheCachedProfileAndTellsOthers() throws Exception {
        String[] logins = {login("p1", P1, "203.0.113.5"), login("admin", ADMIN, "198.51.100.1")};
        // Three logins each give both sessions enough history for fallback.
        Harness.seed(root, "", logins[0], logins[0], logins[0], logins[1], logins[1], logins[1]);
        try (Harness h = new Harness(root, Harness.DOWN)) {
            h.run(login("admin", ADMIN, "198.51.100.1 admin"));
            // Cleared after the admin's own fallback login so only p1's notifications are
            // compared.
            h.recorder.seen.clear();
            assertEquals("joined p1 " + P1 + " offline properties=1\nadmin <- Authentication servers are down. Using cached session.\n",
                    h.run(login("p1", P1, "203.0.113.77")));
            // The event fires before the listener callback, and by then isUsingFallbackAuth
            // already reports true.
            assertEquals(List.of("FallbackAuthUsedEvent p1 203.0.113.77 fallback=true", "onFallbackAuthUsed p1"), h.recorder.seen);
            assertTrue(h.audit().contains("PRELOGIN FALLBACK username=p1 uuid=" + P1 + " ip=203.0.113.77"));
            assertTrue(h.audit().contains("FALLBACK_USED username=p1 uuid=" + P1 + " ip=203.0.113.77"));
        }
    }

    @Test
    void outageDeniesPlayersWithoutAValidSession() throws Exception {
        String p2 = "22222222-2222-3333-4444-555555555555";
        String staff = "33333333-2222-3333-4444-555555555555";
        String p1 = login("p1", P1, "203.0.113.5");
        Harness.seed(root, "", p1, p1, p1, login("p2", p2, "203.0.113.6"));
        try (Harness h = new Harness(root, Harness.DOWN + "security:\n  require-mojang-auth: [\"" + staff + "\"]\n")) {
            String expired = ": Your session has expired. Please try again when auth servers are online.\n";
            assertEquals("denied stranger: Cannot authenticate: No cached session found.\n", h.run("login stranger - 203.0.113.5"));
            // p2 has one login, below the history minimum, but the player sees the expired-session
            // text; only the listener reason tells the cases apart.
            assertEquals("denied p2" + expired, h.run(login("p2", p2, "203.0.113.6")));
            assertEquals("denied p1" + expired, h.run(login("p1", P1, "198.51.100.5")));
            // staff has no cached session, yet the require-mojang-auth rule answers first. No
            // listener entry follows, as the list below shows.
            assertEquals("denied staff: Authentication servers down. Staff account requires online authentication.\n",
                    h.run(login("staff", staff, "203.0.113.5")));
            assertEquals(List.of("onMojangAuthFailed stranger: No cached session", "onMojangAuthFailed p2: Insufficient login history",
                    "onMojangAuthFailed p1: IP mismatch"), h.recorder.seen);
        }
    }

    @Test
    void failuresPastTheLimitAreRateLimitedUntilASuccess() throws Exception {
        String p1 = login("p1", P1, "203.0.113.5");
        Harness.seed(root, "", p1, p1, p1);
        try (Harness h = new Harness(root, Harness.DOWN + "security:\n  max-failed-attempts: 2\n")) {
            // x fails (one failure), p1 succeeds and clears the count, then y fails (one again).
            h.run("login x - 203.0.113.5", p1, "login y - 203.0.113.5");
            assertEquals("denied z: Cannot authenticate: No cached session found.\n", h.run("login z - 203.0.113.5"),
                    "a success resets the IP's failures");
            // z made the count two, so even p1's valid session is now refused from this IP.
            assertEquals("denied p1: Rate limited. Try later.\n", h.run(p1));
        }
    }
}
