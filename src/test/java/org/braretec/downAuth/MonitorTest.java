/*
 * Checks that the monitor reports Mojang down after two failed checks, with the configured 1 s
 * interval raised to at least five seconds.
 */
package org.braretec.downAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.braretec.downAuth.api.DownAuthProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitorTest {
    @TempDir Path root;

    @Test
    void goesDownAfterThresholdFailuresCheckedEveryFiveSecondsAtLeast() throws Exception {
        try (Harness h = new Harness(root, "  failure-threshold: 2\n  health-check-interval: 1\n")) {
            long start = System.currentTimeMillis();
            assertTrue(DownAuthProvider.get().areMojangServicesAvailable());
            // Polls for up to 10 s until the first event is recorded.
            while (h.recorder.seen.isEmpty() && System.currentTimeMillis() - start < 10_000) {
                Thread.sleep(100);
            }
            // 4.5 s leaves slack under the 5 s minimum for timing jitter.
            assertTrue(System.currentTimeMillis() - start >= 4_500, "checked before the 5 s minimum");
            // Only one status change, to unavailable.
            assertEquals(List.of("status available=false"), h.recorder.seen);
            assertFalse(DownAuthProvider.get().areMojangServicesAvailable());
        }
    }
}
