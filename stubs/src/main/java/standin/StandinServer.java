// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * A stand-in Paper server for one plug-in, driven by console lines (see {@link #line}): no
 * network, no worlds. What players are sent is printed with the receiver's name.
 */
public final class StandinServer implements Server, AutoCloseable {
    private static final String MINECRAFT = "1.21.4";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private final Path root;
    private final PrintStream out;
    private final StringBuilder printed = new StringBuilder();
    private final Logger logger;
    private final Plugins plugins = new Plugins(this);
    private final CommandMap commands = new CommandMap(this);
    private final ConsoleSender console = new ConsoleSender(this);
    private final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Ticks ticks;
    private Set<String> everyone = Set.of();
    private JavaPlugin plugin;
    private @Nullable URLClassLoader loader;
    private volatile boolean stopping;

    private StandinServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        this.logger = logger(null);
        this.ticks = new Ticks(this);
    }

    /**
     * Starts a server in {@code root} and enables the plug-in. With {@code pluginJar} null the
     * plug-in's classes and plugin.yml come from the caller's class path (no isolation).
     */
    public static StandinServer start(Path root, @Nullable Path pluginJar, PrintStream out) throws Exception {
        StandinServer server = new StandinServer(root, out);
        Bukkit.setServer(server);
        try {
            server.boot(pluginJar);
        } catch (Exception | Error failure) {
            server.close();
            throw failure;
        }
        return server;
    }

    private void boot(@Nullable Path pluginJar) throws Exception {
        long started = System.nanoTime();
        Path folder = root.resolve("plugins");
        Files.createDirectories(folder.resolve("update"));
        // bStats reads this file before it sends anything: with enabled: false it never reports from this machine.
        Path bstats = folder.resolve("bStats").resolve("config.yml");
        if (Files.notExists(bstats)) {
            Files.createDirectories(bstats.getParent());
            Files.writeString(bstats, "enabled: false\n");
        }
        applyUpdates(folder);

        Map<?, ?> yml;
        ClassLoader classes;
        Path ownJar = null;
        if (pluginJar != null) {
            ownJar = folder.resolve(pluginJar.getFileName().toString());
            if (!pluginJar.toAbsolutePath().normalize().equals(ownJar.toAbsolutePath().normalize())) {
                Files.copy(pluginJar, ownJar, StandardCopyOption.REPLACE_EXISTING);
            }
            yml = descriptor(ownJar);
            if (yml == null) throw new IllegalArgumentException("No plugin.yml in " + pluginJar);
            loader = isolated(ownJar);
            classes = loader;
        } else {
            classes = Thread.currentThread().getContextClassLoader();
            try (InputStream in = classes.getResourceAsStream("plugin.yml")) {
                if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
                yml = new Yaml().load(in);
            }
        }
        PluginDescriptionFile description = describe(yml);

        try (Stream<Path> jars = Files.list(folder)) {
            // Other jars are only read for their descriptor and listed as enabled. Unlike Paper,
            // their main class is never loaded and none of their code runs.
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                if (jar.equals(ownJar)) continue;
                Map<?, ?> other = descriptor(jar);
                if (other == null) {
                    print("[server] not a plug-in, skipped: " + jar.getFileName());
                } else if (plugins.getPlugin(String.valueOf(other.get("name"))) != null
                        || description.getName().equalsIgnoreCase(String.valueOf(other.get("name")))) {
                    print("[server] ambiguous plug-in name " + other.get("name") + ", skipped: " + jar.getFileName());
                } else {
                    addOther(describe(other));
                }
            }
        }
        if (plugins.getPlugin("PlaceholderAPI") == null) {
            // PlaceholderAPI is listed as enabled even when no such jar is in the folder, so
            // getPlugin and isPluginEnabled find it. On Paper it is absent unless installed.
            addOther(new PluginDescriptionFile("PlaceholderAPI", "2.11.6", "me.clip.placeholderapi.PlaceholderAPIPlugin"));
        }

        everyone = grantedToEveryone(yml);
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, classes).getDeclaredConstructor().newInstance();
        plugin.init(description, folder.resolve(description.getName()).toFile(), logger(description.getName()));
        plugins.plugins.add(plugin);
        plugin.onLoad();
        ticks.call(this::enable);
        List<String> names = new ArrayList<>();
        for (Plugin p : plugins.plugins) names.add(p.getName() + " " + p.getPluginMeta().getVersion() + (p.isEnabled() ? "" : " (disabled)"));
        print(String.format(Locale.ROOT, "[server] Done (%.3fs)! Plug-ins: %s", (System.nanoTime() - started) / 1e9, String.join(", ", names)));
    }

    /** As Paper: a jar in plugins/update replaces the installed jar of the same plug-in name. */
    private void applyUpdates(Path folder) throws IOException {
        List<Path> updates;
        List<Path> installed;
        try (Stream<Path> u = Files.list(folder.resolve("update")); Stream<Path> i = Files.list(folder)) {
            updates = u.filter(p -> p.toString().endsWith(".jar")).toList();
            installed = i.filter(p -> p.toString().endsWith(".jar")).toList();
        }
        for (Path update : updates) {
            Map<?, ?> yml = descriptor(update);
            if (yml == null) continue;
            for (Path jar : installed) {
                Map<?, ?> old = descriptor(jar);
                if (old != null && String.valueOf(old.get("name")).equals(String.valueOf(yml.get("name")))) {
                    Files.copy(update, jar, StandardCopyOption.REPLACE_EXISTING);
                    Files.delete(update);
                    print("[server] update applied: " + jar.getFileName() + " is now " + yml.get("name") + " " + yml.get("version"));
                    break;
                }
            }
        }
    }

    private void addOther(PluginDescriptionFile description) {
        plugins.plugins.add(new OtherPlugin(description, root.resolve("plugins").resolve(description.getName()).toFile(),
                logger(description.getName())));
    }

    private static @Nullable Map<?, ?> descriptor(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            for (String name : List.of("paper-plugin.yml", "plugin.yml")) {
                if (file.getJarEntry(name) == null) continue;
                try (InputStream in = file.getInputStream(file.getJarEntry(name))) {
                    return new Yaml().load(in) instanceof Map<?, ?> map ? map : null;
                }
            }
        } catch (IOException | RuntimeException unreadable) {
            // Not a plug-in jar.
        }
        return null;
    }

    private static PluginDescriptionFile describe(Map<?, ?> yml) {
        // Only name, version and main are read; depend, softdepend, api-version, commands and
        // permissions are left out. A missing key becomes the text null, whereas Bukkit rejects a
        // plugin.yml lacking name, version or main.
        return new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")));
    }

    /** The nodes plugin.yml gives with default: true. */
    private static Set<String> grantedToEveryone(Map<?, ?> yml) {
        Set<String> nodes = new HashSet<>();
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((node, spec) -> {
                // Only default: true is honoured here. Bukkit also grants not op nodes to non-ops
                // and passes a node's children on to its holders; neither happens here.
                if (spec instanceof Map<?, ?> m && "true".equals(String.valueOf(m.get("default")))) nodes.add(String.valueOf(node));
            });
        }
        return Set.copyOf(nodes);
    }

    /** Its own loader over the jar; the host's copy of the plug-in's classes (target/classes) is hidden. */
    private static URLClassLoader isolated(Path jar) throws IOException {
        ClassLoader parent = new ClassLoader(StandinServer.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("net.lorletix.control.")) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        return new URLClassLoader(new URL[] {jar.toUri().toURL()}, parent) {
            // As Paper's plug-in class loader: resources come from the plug-in's own jar.
            @Override public URL getResource(String name) { return findResource(name); }
            @Override public Enumeration<URL> getResources(String name) throws IOException { return findResources(name); }
        };
    }

    private void enable() {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", failure);
            disable();
            return;
        }
        plugins.callEvent(new PluginEnableEvent(plugin));
        commands.owner(plugin);
        ((Lifecycle) plugin.getLifecycleManager()).fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<Commands>() {
            @Override public Commands registrar() { return commands; }
        });
    }

    private void disable() {
        if (plugin == null || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), failure);
        }
        ticks.cancelAll(plugin);
        plugins.forget(plugin);
    }

    /** Disables the plug-in and stops the ticking; Console.main exits after this, a test goes on. */
    private void halt(String what) {
        synchronized (this) {
            if (stopping) return;
            stopping = true;
        }
        print("[server] " + what);
        ticks.call(this::disable);
        ticks.stop();
        stopped.countDown();
    }

    // ------------------------------------------------------------ the console language

    /**
     * One console line: a command (with or without /), or join, quit, as, show, click, tab, papi,
     * wait, stop. Returns once its work on the main thread is done, and one more tick, so that
     * what it deferred to the next tick (a menu opening) is done too.
     */
    public void line(String consoleLine) {
        print("> " + consoleLine);
        String line = consoleLine.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        if (stopped()) {
            print("[server] the server has stopped");
            return;
        }
        String[] words = line.strip().split("\\s+");
        // After the first two words; trailing spaces stay (tab reads them).
        String rest = words.length >= 3 ? line.replaceFirst("^\\S+\\s+\\S+\\s+", "") : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> ticks.call(() -> join(words));
            case "quit" -> ticks.call(() -> withPlayer(words, 2, this::quit));
            case "as" -> ticks.call(() -> withPlayer(words, 3, p -> dispatchCommand(p, rest)));
            case "show" -> ticks.call(() -> withPlayer(words, 2, this::show));
            case "click" -> ticks.call(() -> withPlayer(words, 3, p -> click(p, words)));
            case "tab" -> ticks.call(() -> withSender(words, 3, s -> {
                Collection<String> found = commands.suggest(s, rest);
                print("[tab -> " + s.getName() + "] " + (found.isEmpty() ? "(none)" : String.join(", ", found)));
            }));
            case "papi" -> ticks.call(() -> withSender(words, 3, s ->
                    print("[papi -> " + s.getName() + "] " + PlaceholderAPI.setPlaceholders(s instanceof Player p ? p : null, rest))));
            case "wait" -> pause(words);
            case "stop" -> halt("stopping");
            default -> ticks.call(() -> dispatchCommand(console, line));
        }
        ticks.settle();
    }

    private void withPlayer(String[] words, int needed, Consumer<StandinPlayer> action) {
        if (words.length < needed) {
            usage();
            return;
        }
        StandinPlayer player = (StandinPlayer) getPlayerExact(words[1]);
        if (player == null) print("[server] no player named " + words[1] + " is online"); else action.accept(player);
    }

    private void withSender(String[] words, int needed, Consumer<CommandSender> action) {
        if (words.length < needed || !words[1].equalsIgnoreCase("console")) withPlayer(words, needed, action::accept);
        else action.accept(console);
    }

    private void usage() {
        print("[server] usage: join <name> [locale] [op] [node...] | quit|show <name> | as <name> <command> | click <name> <slot> [right|shift]"
                + " | tab <name|console> <partial> | papi <name|console> <text> | wait <seconds> | stop | <command>");
    }

    private void join(String[] words) {
        if (words.length < 2) {
            usage();
            return;
        }
        if (getPlayerExact(words[1]) != null) {
            print("[server] " + words[1] + " is already online");
            return;
        }
        Locale locale = Locale.US;
        boolean op = false;
        // A word with a dot is a permission node given to this player besides everyone's.
        Set<String> granted = new HashSet<>(everyone);
        for (int i = 2; i < words.length; i++) {
            if (words[i].equalsIgnoreCase("op")) op = true;
            else if (words[i].contains(".")) granted.add(words[i]);
            else locale = Locale.forLanguageTag(words[i].replace('_', '-'));
        }
        StandinPlayer player = new StandinPlayer(this, words[1], locale, op, Set.copyOf(granted));
        players.add(player);
        print("[server] " + player.getName() + " joined the game (" + locale + (op ? ", op" : "") + ")");
        // Only PlayerJoinEvent fires; there is no AsyncPlayerPreLoginEvent or PlayerLoginEvent
        // through which a listener could refuse the player. A join message a listener sets is not
        // broadcast either.
        plugins.callEvent(new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game")));
    }

    /** As Paper: the open menu is closed, then PlayerQuitEvent, then the player's tasks retire. */
    void quit(StandinPlayer player) {
        ticks.call(() -> {
            if (!players.contains(player)) return;
            player.closeInventory();
            // As with joining, a quit message a listener sets is not broadcast. The fixed line
            // below is printed instead.
            plugins.callEvent(new PlayerQuitEvent(player, Component.text(player.getName() + " left the game")));
            players.remove(player);
            player.leave();
            print("[server] " + player.getName() + " left the game");
        });
    }

    /** The open menu: its title, then each named slot with its lore; unnamed filler is only counted. */
    private void show(StandinPlayer player) {
        View view = player.menu();
        if (view == null) {
            print("[menu of " + player.getName() + "] none");
            return;
        }
        print("[menu of " + player.getName() + "] " + plain(view.title()));
        int filler = 0;
        Inventory top = view.getTopInventory();
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            ItemMeta meta = item.getItemMeta();
            String name = meta == null || meta.displayName() == null ? "" : plain(meta.displayName());
            List<Component> lore = meta == null || meta.lore() == null ? List.of() : meta.lore();
            if (name.isBlank() && lore.isEmpty()) {
                filler++;
                continue;
            }
            print(String.format(Locale.ROOT, "  %2d %s%s  %s", slot, item.getType(), item.getAmount() > 1 ? " x" + item.getAmount() : "", name));
            for (Component line : lore) print("        " + plain(line));
        }
        if (filler > 0) print("  (" + filler + " unnamed filler slots)");
    }

    /** A left click unless "right" or "shift" follows the slot; MenuManager routes it. */
    private void click(StandinPlayer player, String[] words) {
        View view = player.menu();
        if (view == null) {
            print("[server] " + player.getName() + " has no menu open");
            return;
        }
        String how = words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "left";
        ClickType type = how.startsWith("right") ? ClickType.RIGHT : how.startsWith("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryAction action = type.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : type.isRightClick() ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL;
        int slot;
        try {
            slot = Integer.parseInt(words[2]);
        } catch (NumberFormatException e) {
            print("[server] click <name> <slot> [right|shift]");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, slot, type, action);
        plugins.callEvent(event);
        // Nothing moves when the click goes through. The line only reports what Paper would do
        // with the item.
        if (!event.isCancelled() && event.getCurrentItem() != null) {
            print("[server] the click was not cancelled: the item would move");
        }
    }

    private void pause(String[] words) {
        try {
            Thread.sleep((long) (Double.parseDouble(words.length > 1 ? words[1] : "1") * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (NumberFormatException e) {
            print("[server] wait <seconds>");
        }
    }

    // ------------------------------------------------------------ output

    /** One line (or several) to the output; every printed line is kept for output(). */
    void print(String text) {
        synchronized (printed) {
            out.println(text);
            printed.append(text).append('\n');
            printed.notifyAll();
        }
    }

    /** Text of several lines, each with the prefix. */
    void print(String prefix, String text) {
        for (String line : text.split("\n", -1)) print(prefix + line);
    }

    /** A chat line to a receiver, then the command of each clickable part so it can be typed. */
    void chat(String receiver, Component message) {
        print("[chat -> " + receiver + "] ", plain(message));
        Set<String> clicks = new LinkedHashSet<>();
        collectClicks(message, clicks);
        for (String click : clicks) print("  [click: " + click + "]");
    }

    private static void collectClicks(Component component, Set<String> into) {
        ClickEvent click = component.clickEvent();
        if (click != null) into.add(click.value());
        for (Component child : component.children()) collectClicks(child, into);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Log lines as "[HH:mm:ss INFO] [Name] message". */
    private Logger logger(@Nullable String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Level level = record.getLevel();
                String tag = level.intValue() >= Level.SEVERE.intValue() ? "ERROR" : level.intValue() >= Level.WARNING.intValue() ? "WARN" : "INFO";
                print("[" + LocalTime.now().format(TIME) + " " + tag + "] " + (name == null ? "" : "[" + name + "] ") + FORMAT.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return log;
    }

    /** Everything printed so far. */
    public String output() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    /** Waits until the output holds the fragment; false after the timeout. */
    public boolean awaitOutput(String fragment, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        synchronized (printed) {
            while (printed.indexOf(fragment) < 0) {
                long left = end - System.nanoTime();
                if (left <= 0) return false;
                try {
                    printed.wait(Math.max(1, left / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /** True from the moment a stop, shutdown or restart begins. */
    public boolean stopped() { return stopping; }

    void awaitStop() throws InterruptedException { stopped.await(); }

    public Plugin plugin() { return plugin; }

    Ticks ticks() { return ticks; }

    Plugins plugins() { return plugins; }

    boolean stopping() { return stopping; }

    /** Stops if still running, and leaves Bukkit without a server for the next one. */
    @Override
    public void close() {
        halt("stopping");
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
        PlaceholderAPI.unregisterAll();
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Only the jar handle is left open.
            }
        }
    }

    // ------------------------------------------------------------ Server

    @Override public String getName() { return "Paper"; }
    @Override public String getVersion() { return MINECRAFT + "-standin (MC: " + MINECRAFT + ")"; }
    @Override public String getMinecraftVersion() { return MINECRAFT; }
    /**
     * This is fixed to false, matching the name-based UUIDs that StandinPlayer gives its players.
     */
    @Override public boolean getOnlineMode() { return false; }
    @Override public String getIp() { return ""; }
    @Override public File getUpdateFolderFile() { return root.resolve("plugins").resolve("update").toFile(); }
    /**
     * This is a snapshot: later joins and quits do not show in it, unlike Bukkit's live
     * unmodifiable view of the online players.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public @Nullable Player getPlayer(UUID id) {
        for (StandinPlayer p : players) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    @Override
    public @Nullable Player getPlayerExact(String name) {
        for (StandinPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    /** On the main thread only, as Paper. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        return commands.dispatch(sender, commandLine);
    }

    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return ticks; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return ticks; }
    @Override public AsyncScheduler getAsyncScheduler() { return ticks.async; }
    @Override public Messenger getMessenger() { return plugins; }
    public boolean isPrimaryThread() { return ticks.isMain(); }
    @Override public void shutdown() { halt("shutdown"); }
    @Override public void restart() { halt("restart requested"); }
    /**
     * These are fixed values. Paper reports measured averages over the last one, five and fifteen
     * minutes.
     */
    @Override public double[] getTPS() { return new double[] {20, 20, 20}; }
    @Override public double getAverageTickTime() { return ticks.averageTickMillis(); }

    @Override
    public Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new Chest(owner, size, title);
    }

    @Override public PlayerProfile createProfile(String name) { return new Profile(null, name); }
    @Override public Logger getLogger() { return logger; }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            // Restart only stops the server here: no restart script runs and nothing starts again.
            // Spigot instead runs its configured restart script.
            @Override public void restart() { halt("restart requested"); }
        };
    }
}
