// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** A player typed in at the console: no world, no body; what it is sent is printed. */
final class StandinPlayer implements Player {
    static final World WORLD = () -> "world";

    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final Locale locale;
    private final boolean op;
    private final Set<String> granted;
    private final View own;
    private volatile View view;
    private volatile boolean online = true;
    private final Map<BossBar, BossBar.Listener> bars = new ConcurrentHashMap<>();
    /** The last line printed for each bar shown: a change that looks the same is not printed again. */
    private final Map<BossBar, String> barLines = new ConcurrentHashMap<>();
    private final EntityScheduler scheduler;

    /** A non-op holds only the nodes granted to everyone. */
    StandinPlayer(StandinServer server, String name, Locale locale, boolean op, Set<String> granted) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.locale = locale;
        this.op = op;
        this.granted = granted;
        this.own = new View(new Chest(this, 5, Component.text("Crafting")), new Chest(this, 36, Component.empty()), this);
        this.view = own;
        this.scheduler = server.ticks().entity(this);
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Locale locale() { return locale; }
    /**
     * An op holds every node here, even one declared with default false or not op. Bukkit denies
     * such a node to an op unless it is granted.
     */
    @Override public boolean hasPermission(String node) { return op || granted.contains(node); }
    @Override public boolean isOnline() { return online; }
    @Override public @Nullable Player getPlayer() { return online ? this : null; }
    @Override public Location getLocation() { return new Location(WORLD, 0, 64, 0); }
    @Override public World getWorld() { return WORLD; }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    // ------------------------------------------------------------ what the player is shown

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) { server.chat(name, message); }

    @Override public void sendActionBar(Component message) { server.print("[actionbar -> " + name + "] ", StandinServer.plain(message)); }

    @Override
    public void showTitle(Title title) {
        server.print("[title -> " + name + "] ", StandinServer.plain(title.title()) + " | " + StandinServer.plain(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        BossBar.Listener listener = new BossBar.Listener() {
            @Override public void bossBarNameChanged(BossBar b, Component oldName, Component newName) { printBar(b, ""); }
            @Override public void bossBarProgressChanged(BossBar b, float oldProgress, float newProgress) { printBar(b, ""); }
        };
        if (bars.putIfAbsent(bar, listener) != null) return;
        bar.addListener(listener);
        printBar(bar, "");
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = bars.remove(bar);
        if (listener == null) return;
        bar.removeListener(listener);
        printBar(bar, "hidden: ");
    }

    private void printBar(BossBar bar, String what) {
        String line = "[bossbar -> " + name + "] " + what + StandinServer.plain(bar.name()) + String.format(Locale.ROOT, " (%.2f)", bar.progress());
        if (!line.equals(what.isEmpty() ? barLines.put(bar, line) : barLines.remove(bar))) server.print(line);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print("[sound -> " + name + "] " + sound + String.format(Locale.ROOT, " %.1f %.1f", volume, pitch));
    }

    /** BungeeCord-style payloads are shown as their strings; anything else in hex. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // No size limit on the payload is checked here. Bukkit throws for a message larger than
        // its maximum.
        if (!server.plugins().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel `" + channel + "'.");
        }
        List<String> parts = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) parts.add(in.readUTF());
        } catch (IOException notStrings) {
            parts = List.of(HexFormat.of().formatHex(message));
        }
        server.print("[plugin message -> " + name + "] " + channel + ": " + String.join(" ", parts));
    }

    @Override
    public void kick(@Nullable Component message) {
        server.print("[kick -> " + name + "] ", message == null ? "" : StandinServer.plain(message));
        server.quit(this);
    }

    // ------------------------------------------------------------ menus

    @Override public Inventory getInventory() { return own.bottom(); }
    @Override public InventoryView getOpenInventory() { return view; }
    @Nullable View menu() { return view == own ? null : view; }

    @Override
    public @Nullable InventoryView openInventory(Inventory inventory) {
        // No InventoryOpenEvent is fired, so a listener cannot cancel the opening. On Paper, a
        // cancelled open returns null.
        closeInventory();
        // Only a Chest, as made by createInventory, can be opened here. Any other Inventory fails
        // the cast.
        view = new View((Chest) inventory, own.bottom(), this);
        server.print("[menu -> " + name + "] " + StandinServer.plain(view.title()));
        return view;
    }

    @Override
    public void closeInventory() {
        View old = view;
        if (old == own) return;
        server.plugins().callEvent(new InventoryCloseEvent(old));
        if (view == old) view = own;
        server.print("[menu -> " + name + "] closed");
    }

    /** Leaving: boss bars go, pending entity tasks retire. */
    void leave() {
        online = false;
        bars.forEach((bar, listener) -> bar.removeListener(listener));
        bars.clear();
        barLines.clear();
        server.ticks().retire(this);
    }

    @Override public String toString() { return "StandinPlayer{" + name + "}"; }
}
