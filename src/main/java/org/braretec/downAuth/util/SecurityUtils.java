/*
 * Hashes text to a SHA-256 hex string: the UTF-8 bytes are digested into 32 bytes, which HexFormat
 * renders as 64 lowercase characters.
 */
package org.braretec.downAuth.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Hashing helpers. */
public final class SecurityUtils {
    private SecurityUtils() {}

    /** Hex-encoded SHA-256 of the UTF-8 bytes of {@code text}. */
    public static String sha256Hex(String text) {
        try {
            // A fresh MessageDigest per call keeps its mutable state from being shared between
            // threads.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE platform must provide SHA-256, so this is wrapped unchecked instead of
            // being declared.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
