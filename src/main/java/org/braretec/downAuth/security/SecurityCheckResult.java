/*
 * Immutable outcome of a security check, where a null reason means it passed; ok() hands out one
 * shared instance and fail(reason) builds a new one.
 */
package org.braretec.downAuth.security;

public final class SecurityCheckResult {
    private static final SecurityCheckResult OK = new SecurityCheckResult(null);

    private final String reason;

    private SecurityCheckResult(String reason) {
        this.reason = reason;
    }

    public static SecurityCheckResult ok() {
        return OK;
    }

    public static SecurityCheckResult fail(String reason) {
        return new SecurityCheckResult(reason);
    }

    /**
     * This tests only for a null reason, so fail(null) also counts as passing.
     */
    public boolean isValid() {
        return reason == null;
    }

    public String getReason() {
        return reason;
    }
}
