// Stand-in for the Velocity proxy (a game server's host program, not served by any registry here).
// It does the host's part and no more: loads the plugins named as arguments with Guice, fires their events,
// and plays players' logins and commands from console lines (see README.md). Output goes to the given stream.
package com.velocitypowered.proxy;

import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.GameProfileRequestEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsoleProxy implements ProxyServer {
    private final Path root;
    private final PrintStream out;
    private final EventManager eventManager = new EventManager();
    private final Scheduler scheduler = new Scheduler();
    private final CommandManager commandManager = new CommandManager();
    private final Map<String, ConsolePlayer> players = new ConcurrentHashMap<>();
    private final Set<Thread> threadsBeforeStart = Thread.getAllStackTraces().keySet();

    public ConsoleProxy(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleProxy proxy = new ConsoleProxy(Path.of(""), System.out);
        for (String className : args) {
            proxy.load(className);
        }
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            proxy.handle(line);
        }
        proxy.stop();
    }

    /** Creates the plugin with Guice and registers it as an event listener. */
    public Object load(String className) throws ClassNotFoundException {
        Class<?> type = Class.forName(className);
        Plugin meta = type.getAnnotation(Plugin.class);
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(meta.name()));
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(root.resolve("plugins").resolve(meta.id()));
        }).getInstance(type);
        eventManager.register(plugin, plugin);
        return plugin;
    }

    public void start() {
        eventManager.fire(new ProxyInitializeEvent());
    }

    /**
     * Fires the shutdown event, lets pending background saves finish and stops the scheduler. Async work runs in the
     * common pool, or on a new non-daemon thread per task where that pool has a single thread (two cores or fewer):
     * the non-daemon threads started since the proxy was created are waited for.
     */
    public void stop() throws InterruptedException {
        eventManager.fire(new ProxyShutdownEvent());
        ForkJoinPool.commonPool().awaitQuiescence(5, TimeUnit.SECONDS);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.isDaemon() && !threadsBeforeStart.contains(thread)) {
                thread.join(5000);
            }
        }
        scheduler.shutdown();
    }

    /** One console line: {@code login <name> <uuid|-> <ip> [admin]} or {@code cmd <name> <command> [args...]}. */
    public void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equals("login") && words.length >= 4) {
                login(words[1], words[2].equals("-") ? null : UUID.fromString(words[2]), words[3],
                        words.length > 4 && words[4].equals("admin"));
            } else if (words[0].equals("cmd") && words.length >= 3) {
                ConsolePlayer player = players.get(words[1]);
                if (player == null) {
                    out.println("no player " + words[1]);
                } else if (!commandManager.execute(player, words[2], Arrays.copyOfRange(words, 3, words.length))) {
                    out.println("unknown command " + words[2]);
                }
            } else if (!words[0].isEmpty()) {
                out.println("usage: login <name> <uuid|-> <ip> [admin] | cmd <name> <command> [args...] | stop");
            }
        } catch (Exception e) {
            out.println("error: " + e);
        }
    }

    private void login(String name, UUID uuid, String ip, boolean admin) throws Exception {
        ConsolePlayer player = new ConsolePlayer(new InetSocketAddress(InetAddress.getByName(ip), 25565), admin);
        // Events here run on the calling thread, so join() returns at once with the handlers'
        // final result. A denied result is only printed, whereas Velocity closes the client's
        // connection with the reason.
        PreLoginEvent.PreLoginComponentResult result = eventManager.fire(new PreLoginEvent(player, name, uuid)).join().getResult();
        if (!result.isAllowed()) {
            out.println("denied " + name + ": " + plain(result.getReasonComponent().orElse(Component.empty())));
            return;
        }
        boolean online = !result.isForceOfflineMode();
        // Velocity's online mode takes the UUID and signed textures from the authentication
        // server's reply. Here the profile is built locally from the console line: it uses the
        // given UUID, or a name-based one for "-", plus one textures property encoding the name.
        GameProfile profile = online
                ? new GameProfile(uuid != null ? uuid : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name,
                        List.of(new GameProfile.Property("textures",
                                Base64.getEncoder().encodeToString(("skin of " + name).getBytes(StandardCharsets.UTF_8)), "signed-" + name)))
                : new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, List.of());
        player.profile = eventManager.fire(new GameProfileRequestEvent(player, profile, online)).join().getGameProfile();
        players.put(player.getUsername(), player);
        out.println("joined " + player.getUsername() + " " + player.getUniqueId() + " " + (online ? "online" : "offline")
                + " properties=" + player.getGameProfileProperties().size());
        eventManager.fire(new PostLoginEvent(player));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public EventManager getEventManager() {
        return eventManager;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    private final class ConsolePlayer implements Player {
        private final InetSocketAddress address;
        private final boolean admin;
        private GameProfile profile;

        private ConsolePlayer(InetSocketAddress address, boolean admin) {
            this.address = address;
            this.admin = admin;
        }

        @Override
        public UUID getUniqueId() {
            return profile.getId();
        }

        @Override
        public String getUsername() {
            return profile.getName();
        }

        @Override
        public List<GameProfile.Property> getGameProfileProperties() {
            return profile.getProperties();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Any permission string is granted to admin players and refused to others; Velocity
            // consults a permission provider per node instead of a single flag.
            return admin;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(getUsername() + " <- " + plain(message));
        }

        @Override
        public void disconnect(Component reason) {
            // Unlike Velocity, no DisconnectEvent is fired and no client receives the reason. The
            // two-argument remove drops only this instance, so a later login under the same name
            // stays registered.
            if (players.remove(getUsername(), this)) {
                out.println("kicked " + getUsername() + ": " + plain(reason));
            }
        }
    }
}
