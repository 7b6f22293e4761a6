/*
 * Appends each event as one line to an audit file, opening it with CREATE and APPEND on every
 * write so the file is created if absent. Each line starts with the current instant in ISO-8601
 * UTC form, and I/O errors are swallowed.
 */
package org.braretec.downAuth.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * Appends timestamped security events to the audit log file.
 */
public class AuditLogger {
    private final Path file;

    public AuditLogger(Path file) {
        this.file = file;
        // Appending an empty string creates the file as soon as the logger is built, without
        // adding any content.
        write("");
    }

    public void log(String line) {
        write(Instant.now() + " " + line + System.lineSeparator());
    }

    /**
     * Synchronizing on this instance keeps lines from concurrent log calls through the same logger
     * from interleaving.
     */
    private synchronized void write(String text) {
        try {
            Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // auditing must never break a login
        }
    }
}
