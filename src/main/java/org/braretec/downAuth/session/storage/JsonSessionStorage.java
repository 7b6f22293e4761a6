/*
 * Persists each session as a pretty-printed JSON file named by its UUID under a sessions
 * subdirectory of the given data directory. Save, load and the expiry scan all lock the same
 * instance, so a background save cannot interleave with a read or delete. I/O and parse errors are
 * logged when a logger is present and otherwise swallowed; load returns null for a missing or
 * unreadable file.
 */
package org.braretec.downAuth.session.storage;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.braretec.downAuth.model.CachedSession;
import org.braretec.downAuth.util.JsonUtils;

/**
 * Simple Gson/JSON based storage implementation - one file per session.
 */
public class JsonSessionStorage implements SessionStorage {

    /**
     * Type handed to Gson when reading a session file back.
     */
    private static final Type SESSION_TYPE = new TypeToken<CachedSession>() {}.getType();

    private final Path rootDir;
    private final Logger logger;

    /**
     * Without a logger every failure in this class is silent.
     */
    public JsonSessionStorage(Path dataDir) throws IOException {
        this(null, dataDir);
    }

    public JsonSessionStorage(Logger logger, Path dataDir) throws IOException {
        this.logger = logger;
        this.rootDir = dataDir.resolve("sessions");
        // Creates the directory tree up front; a failure here propagates as IOException from the
        // constructor.
        if (!Files.exists(rootDir)) Files.createDirectories(rootDir);
    }

    private Path fileOf(UUID uuid) {
        return rootDir.resolve(uuid.toString() + ".json");
    }

    @Override
    public synchronized void save(CachedSession session) {
        Path path = fileOf(session.getPlayerUuid());
        // The writer truncates an existing file, so each save replaces the whole previous record.
        try (BufferedWriter w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
            JsonUtils.gson().toJson(session, w);
        } catch (IOException e) {
            if (logger != null) logger.warn("Failed to save session {} to {}", session.getPlayerUuid(), path, e);
        }
    }

    @Override
    public synchronized CachedSession load(UUID uuid) {
        Path path = fileOf(uuid);
        if (!Files.exists(path)) return null;
        try (BufferedReader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return JsonUtils.gson().fromJson(r, SESSION_TYPE);
        } catch (IOException | JsonParseException e) {
            if (logger != null) logger.warn("Failed to load session {} from {}", uuid, path, e);
            return null;
        }
    }

    @Override
    public synchronized void deleteExpired(long cutoffMillis) {
        // Each file is parsed in full just to read its last-auth time; a file that fails to parse
        // is logged and left in place.
        try (Stream<Path> files = Files.list(rootDir)) {
            files.forEach(p -> {
                try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    CachedSession s = JsonUtils.gson().fromJson(r, SESSION_TYPE);
                    // Strict less-than: a session whose last auth equals the cutoff survives.
                    if (s != null && s.getLastAuthTimestamp() < cutoffMillis) {
                        Files.deleteIfExists(p);
                    }
                } catch (Exception e) {
                    if (logger != null) logger.warn("Failed during deleteExpired for file {}", p, e);
                }
            });
        } catch (IOException e) {
            if (logger != null) logger.warn("Failed to iterate sessions directory {}", rootDir, e);
        }
    }
}
