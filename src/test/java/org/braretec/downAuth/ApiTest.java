package org.braretec.downAuth;

import static org.braretec.downAuth.Harness.P1;
import static org.braretec.downAuth.Harness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.braretec.downAuth.api.AuthFallbackAPI;
import org.braretec.downAuth.api.DownAuthProvider;
import org.braretec.downAuth.model.CachedSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiTest {
    @TempDir Path root;

    @Test
    void requireMojangAuthAndInvalidateSessionDenyTheNextFallbackLogin() throws Exception {
        String p2 = "22222222-2222-3333-4444-555555555555";
        String[] logins = {login("p1", P1, "203.0.113.5"), login("p2", p2, "203.0.113.5")};
        Harness.seed(root, "", logins[0], logins[0], logins[0], logins[1], logins[1], logins[1]);
        try (Harness h = new Harness(root, Harness.DOWN)) {
            AuthFallbackAPI api = DownAuthProvider.get();
            assertFalse(api.areMojangServicesAvailable());
            CachedSession session = api.getCachedSession(UUID.fromString(P1)).orElseThrow();
            assertEquals("p1 203.0.113.5 3", session.getUsername() + " " + session.getLastKnownIp() + " " + session.getSuccessfulLogins());

            api.requireMojangAuth(session.getPlayerUuid());
            assertEquals("denied p1: Authentication servers down. Staff account requires online authentication.\n", h.run(logins[0]));

            api.invalidateSession(UUID.fromString(p2));
            assertEquals("denied p2: Your session has expired. Please try again when auth servers are online.\n", h.run(logins[1]));
            assertEquals(List.of("onSessionExpired " + p2, "onMojangAuthFailed p2: Session expired"), h.recorder.seen);
        }
    }
}
