/*
 * Tracks whether Mojang authentication is considered usable with a shared available flag and a
 * count of consecutive failures. Both real authentication outcomes and runHealthCheck probes feed
 * recordAuthAttempt. The flag drops after failureThreshold failures in a row, and the first
 * success restores it. Callers consult shouldAttemptMojangAuth before trying Mojang, and
 * runHealthCheck performs one blocking probe per call.
 */
package org.braretec.downAuth.monitor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class MojangServiceMonitor {

    private final Logger logger;
    private final HttpClient httpClient;
    /**
     * Starts true, so authentication is attempted before any failure has been recorded.
     */
    private final AtomicBoolean available = new AtomicBoolean(true);
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Zero means no health check has succeeded yet; only runHealthCheck sets it, not successes
     * reported directly through recordAuthAttempt.
     */
    private volatile long lastSuccessfulCheck = 0L;

    private final int failureThreshold;
    private final int timeoutMillis;

    public MojangServiceMonitor(Logger logger, int failureThreshold, int timeoutMillis) {
        this.logger = logger;
        this.failureThreshold = failureThreshold;
        this.timeoutMillis = timeoutMillis;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(timeoutMillis))
                .build();
    }

    public boolean isAvailable() {
        return available.get();
    }

    public boolean shouldAttemptMojangAuth() {
        // Only attempt while marked available.
        return isAvailable();
    }

    /**
     * getAndSet makes the log fire only on a state change. With a threshold of 3, failures 1 and 2
     * keep the flag up, failure 3 flips it and logs, and failure 4 logs nothing because the flag
     * was already false. Any success resets the count to zero.
     */
    public void recordAuthAttempt(boolean success) {
        if (success) {
            consecutiveFailures.set(0);
            if (!available.getAndSet(true)) {
                logger.info("Mojang auth marked available after successful attempt.");
            }
        } else {
            int fails = consecutiveFailures.incrementAndGet();
            if (fails >= failureThreshold && available.getAndSet(false)) {
                logger.warn("Mojang auth marked DOWN after {} consecutive failures.", fails);
            }
        }
    }

    public void runHealthCheck() {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("https://sessionserver.mojang.com/"))
                    .timeout(Duration.ofMillis(timeoutMillis))
                    .GET()
                    .build();

            HttpResponse<Void> response =
                    httpClient.send(request, HttpResponse.BodyHandlers.discarding());
            int code = response.statusCode();
            // Any status from 200 through 499 counts as reachable; only 5xx or codes below 200
            // count as failures.
            boolean ok = code >= 200 && code < 500;
            if (ok) {
                lastSuccessfulCheck = System.currentTimeMillis();
                recordAuthAttempt(true);
            } else {
                recordAuthAttempt(false);
            }
        } catch (Exception e) {
            // Timeouts, connection errors and interruptions all count as one consecutive failure.
            recordAuthAttempt(false);
        }
    }

    public long getLastSuccessfulCheck() {
        return lastSuccessfulCheck;
    }
}
