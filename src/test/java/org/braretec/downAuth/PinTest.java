/*
 * Tests the PIN commands while Mojang is up and the PIN challenge on fallback logins. A player
 * without a PIN is kicked, one with a PIN must answer /pin, and an unanswered challenge times out.
 */
package org.braretec.downAuth;

import static org.braretec.downAuth.Harness.P1;
import static org.braretec.downAuth.Harness.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PinTest {
    private static final String P2 = "22222222-2222-3333-4444-555555555555";
    private static final String P3 = "33333333-2222-3333-4444-555555555555";

    @TempDir Path root;

    @Test
    void pinCommandsWhileMojangIsUp() throws Exception {
        try (Harness h = new Harness(root, Harness.UP)) {
            h.run(login("p1", P1, "203.0.113.5"));
            // Steps: missing code, a five-digit code rejected, six digits accepted, /pin without a
            // code, then a reset allowed while up.
            assertEquals("p1 <- Usage: /setpin <code>\np1 <- Invalid PIN.\np1 <- PIN set.\np1 <- Usage: /pin <code>\n"
                    + "p1 <- Your PIN has been cleared.\n",
                    h.run("cmd p1 setpin", "cmd p1 setpin 12345", "cmd p1 setpin 123456", "cmd p1 pin", "cmd p1 resetpin"));
        }
    }

    @Test
    void fallbackLoginIsChallengedForItsPin() throws Exception {
        String[] logins = {login("p1", P1, "203.0.113.5"), login("p2", P2, "203.0.113.5"), login("p3", P3, "203.0.113.5")};
        // p1 and p3 set PINs while up; p2 never does.
        Harness.seed(root, "", logins[0], logins[0], logins[0], logins[1], logins[1], logins[1], logins[2], logins[2], logins[2],
                "cmd p1 setpin 123456", "cmd p3 setpin 654321");
        // The configured 1 s timeout is reported and enforced as 5 s, as the prompt and the timing
        // check show.
        try (Harness h = new Harness(root, Harness.DOWN + "security:\n  require-pin-on-fallback: true\n  pin-timeout-seconds: 1\n")) {
            assertEquals("joined p2 " + P2 + " offline properties=1\n"
                    + "p2 <- Pins are required during auth outages. Set your PIN with /setpin <code>.\nkicked p2: Incorrect PIN.\n",
                    h.run(logins[1]));
            assertTrue(h.run(logins[0]).endsWith("p1 <- Please verify your identity: use /pin <code> within 5s\n"));
            assertEquals("p1 <- Incorrect PIN.\np1 <- Verification successful.\np1 <- You can only reset your PIN when auth servers are online.\n",
                    h.run("cmd p1 pin 000000", "cmd p1 pin 123456", "cmd p1 resetpin"));
            h.run(logins[2]);
            long start = System.currentTimeMillis();
            // p3 never answers; the loop waits up to 8 s for the timeout kick.
            while (!h.output().contains("kicked p3") && System.currentTimeMillis() - start < 8_000) {
                Thread.sleep(100);
            }
            assertTrue(h.output().endsWith("kicked p3: Incorrect PIN.\n"), h.output());
            assertTrue(System.currentTimeMillis() - start >= 4_500, "kicked before the 5 s minimum");
            assertTrue(h.audit().contains("PIN_TIMEOUT username=p3"));
        }
    }
}
