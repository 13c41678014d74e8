// Stand-in for the Paper server, a host program that can't be had here: it loads one plugin as Paper
// does, keeps players and the whitelist, runs scheduled tasks at once and reads console commands.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.*;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.*;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.block.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.*;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private final File folder;
    private final PrintStream out;
    private final Map<String, Person> online = new ConcurrentHashMap<>();
    private final Set<UUID> whitelist = ConcurrentHashMap.newKeySet();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public JavaPlugin plugin;
    public DiscordStandIn discord;

    /** The plugin's folder is plugins/ under folder; every line the server prints goes to out. */
    public StandInServer(File folder, PrintStream out) { this.folder = folder; this.out = out; Bukkit.setServer(this); }

    /** Usage: StandInServer PLUGIN_JAR, then console commands on standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.enable(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try { if (!line.isBlank()) server.command(line); } catch (RuntimeException e) { e.printStackTrace(); }
        }
        server.stop();
    }

    /** Reads plugin.yml through loader, creates the plugin's main class and enables it, as Paper does. */
    public void enable(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { description = new Yaml().load(in); }
        String name = (String) description.get("name");
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + name), logger);
        discord = new DiscordStandIn(out);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        discord.close();
    }

    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        if (words.length > 1 && words[0].equals("join")) { join(words[1], rest.isEmpty() ? "127.0.0.1" : rest); return; }
        if (words.length > 2 && words[0].equals("verify")) { discord.verify(words[1], rest); return; }
        Person player = words.length > 1 ? online.get(words[1]) : null;
        if (player == null) { out.println("Unknown player or command: " + line); return; }
        String[] to = rest.split(" ");
        PlayerEvent event = switch (words[0]) {
            case "quit" -> new PlayerQuitEvent(player);
            case "chat" -> rest.startsWith("/") ? new PlayerCommandPreprocessEvent(player, rest) : new AsyncChatEvent(player);
            case "move" -> to.length == 3 ? new PlayerMoveEvent(player, player.location, new Location(Double.parseDouble(to[0]), Double.parseDouble(to[1]), Double.parseDouble(to[2]))) : null;
            case "interact" -> new PlayerInteractEvent(player);
            case "break" -> new BlockBreakEvent(player);
            case "place" -> new BlockPlaceEvent(player);
            default -> null;
        };
        if (event == null) { out.println("Unknown command: " + line); return; }
        call(event);
        if (event instanceof PlayerQuitEvent) { online.remove(player.name); return; }
        if (event instanceof PlayerMoveEvent move && !move.isCancelled()) player.location = move.getTo();
        out.println(player.name + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
    }

    private void join(String name, String ip) {
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid(name));
        call(login);
        if (login.kickMessage() != null) { out.println(name + " kicked: " + plain(login.kickMessage())); return; }
        Person player = new Person(name, new InetSocketAddress(ip, 25565));
        online.put(name, player);
        call(new PlayerJoinEvent(player));
        out.println(name + " joined");
    }

    /** Hands the event to each registered @EventHandler method whose parameter takes it. */
    private void call(Object event) {
        for (Listener listener : listeners) {
            // Only public methods are checked, and handlers run in no priority order, unlike
            // Paper, which also registers non-public handlers and calls them by priority.
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || !method.getParameterTypes()[0].isInstance(event)) continue;
                // A handler that throws aborts the command here, whereas Paper logs the failure
                // and moves on to the next handler.
                try { method.invoke(listener, event); }
                catch (ReflectiveOperationException e) { throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e); }
            }
        }
    }

    /** A name's UUID as an offline-mode server makes it. */
    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    private static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    public OfflinePlayer getOfflinePlayer(String name) { Person player = online.get(name); return player != null ? player : new Person(name, null); }
    public Player getPlayerExact(String name) { return online.get(name); }

    @Override public PluginManager getPluginManager() { return this; }
    @Override public void registerEvents(Listener listener, Plugin owner) { listeners.add(listener); }
    /**
     * Runs at once on the calling thread and returns null, unlike Paper, which runs the task on a
     * later tick and returns it.
     */
    @Override public BukkitTask runTask(Plugin owner, Runnable task) { task.run(); return null; }
    /**
     * Runs on the calling thread, unlike Paper, which hands the task to another thread.
     */
    @Override public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) { task.run(); return null; }
    /**
     * Runs at once on the calling thread, whereas Paper queues the task for the global region
     * thread.
     */
    @Override public void execute(Plugin owner, Runnable task) { task.run(); }
    /**
     * Runs at once on the calling thread with null as the task, unlike Paper, which uses an async
     * thread and a real task.
     */
    @Override public ScheduledTask runNow(Plugin owner, Consumer<ScheduledTask> task) { task.accept(null); return null; }

    private class Person implements Player {
        private final String name;
        private final InetSocketAddress address;
        private Location location = new Location(0, 64, 0);

        Person(String name, InetSocketAddress address) { this.name = name; this.address = address; }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return uuid(name); }
        @Override public InetSocketAddress getAddress() { return address; }
        @Override public boolean isWhitelisted() { return whitelist.contains(getUniqueId()); }
        @Override public void setWhitelisted(boolean value) { if (value) whitelist.add(getUniqueId()); else whitelist.remove(getUniqueId()); }
        @Override public void sendMessage(Component message) { out.println(name + " <- " + plain(message)); }
    }
}
