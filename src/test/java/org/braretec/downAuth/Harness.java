package org.braretec.downAuth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.proxy.ConsoleProxy;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braretec.downAuth.api.AuthenticationListener;
import org.braretec.downAuth.api.DownAuthProvider;
import org.braretec.downAuth.events.FallbackAuthUsedEvent;
import org.braretec.downAuth.events.MojangServiceStatusChangeEvent;

/** DownAuth in the stand-in proxy on a test folder, as the README's start command runs it. */
final class Harness implements AutoCloseable {
    static final String P1 = "11111111-2222-3333-4444-555555555555";
    static final String ADMIN = "aaaaaaaa-2222-3333-4444-555555555555";
    /** Mojang is up (a high threshold) or down (1 failed check). */
    static final String UP = "  failure-threshold: 1000\n";
    static final String DOWN = "  failure-threshold: 1\n";

    /**
     * Collects all console output. run() slices it from the size taken before its lines.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    final Path data;
    final ConsoleProxy proxy;
    final Object plugin;
    final Recorder recorder = new Recorder();

    /**
     * yaml: further monitoring keys, then other sections, written to config.yml (null: the plugin writes its default);
     * the geo provider is a closed loopback port unless yaml sets it.
     */
    Harness(Path root, String yaml) throws Exception {
        data = root.resolve("plugins/downauth");
        if (yaml != null) {
            Files.createDirectories(data);
            // A yaml fragment must start with indented monitoring keys. Top-level sections may
            // follow them.
            Files.writeString(data.resolve("config.yml"), "monitoring:\n  geo-provider-url: \"http://127.0.0.1:9/{ip}\"\n" + yaml);
        }
        // Autoflush makes each printed line visible to run() right away.
        proxy = new ConsoleProxy(root, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        plugin = proxy.load(DownAuth.class.getName());
        // The recorder is registered for events before start, so status events fired during start
        // are seen too.
        proxy.getEventManager().register(plugin, recorder);
        proxy.start();
        // The API is taken only after start; LifecycleTest checks that start registers it.
        DownAuthProvider.get().registerAuthListener(recorder);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = buffer.size();
        for (String line : lines) {
            proxy.handle(line);
        }
        return output().substring(from);
    }

    String output() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    String audit() throws Exception {
        return Files.readString(data.resolve("audit.log"));
    }

    JsonObject session(String uuid) throws Exception {
        return JsonParser.parseString(Files.readString(data.resolve("sessions/" + uuid + ".json"))).getAsJsonObject();
    }

    @Override
    public void close() throws InterruptedException {
        // Tests call close() explicitly and again at the end of try-with-resources, so stop must
        // tolerate a second call.
        proxy.stop();
    }

    /** Caches sessions while Mojang is up: runs the lines, then stops; returns what they printed. */
    static String seed(Path root, String yaml, String... lines) throws Exception {
        // UP is prepended so every seeded login authenticates online and is cached. Each one adds
        // to the session's successful-login count.
        try (Harness h = new Harness(root, UP + yaml)) {
            return h.run(lines);
        }
    }

    /**
     * Tests pass "-" as uuid for a player with none, and append "admin" after the IP to give that
     * player the admin permission.
     */
    static String login(String name, String uuid, String ip) {
        return "login " + name + " " + uuid + " " + ip;
    }

    /** What DownAuth delivers to other plugins: its two events and the listener callbacks. */
    public static class Recorder implements AuthenticationListener {
        /**
         * Copy-on-write because scheduler threads add entries while test threads poll and read the
         * list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onFallback(FallbackAuthUsedEvent e) {
            // Queries the API during the event. LoginTest expects true, so the fallback flag is
            // set before the event fires.
            seen.add("FallbackAuthUsedEvent " + e.getUsername() + " " + e.getIpAddress() + " fallback="
                    + DownAuthProvider.get().isUsingFallbackAuth(e.getPlayerUuid()));
        }

        @Subscribe
        public void onStatus(MojangServiceStatusChangeEvent e) {
            seen.add("status available=" + e.isAvailable());
        }

        @Override
        public void onFallbackAuthUsed(UUID uuid, String username) {
            seen.add("onFallbackAuthUsed " + username);
        }

        @Override
        public void onMojangAuthFailed(UUID uuid, String username, String reason) {
            seen.add("onMojangAuthFailed " + username + ": " + reason);
        }

        @Override
        public void onSessionExpired(UUID uuid) {
            seen.add("onSessionExpired " + uuid);
        }
    }
}
