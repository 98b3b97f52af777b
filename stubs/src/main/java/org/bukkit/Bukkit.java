// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.jetbrains.annotations.Nullable;

/** Static access to the running server, as in Bukkit. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /**
     * Bukkit sets this once; the stand-in lets its server swap it (and reset it to null on
     * close) so that several servers can run one after another in one JVM.
     */
    public static void setServer(@Nullable Server server) { Bukkit.server = server; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static String getIp() { return server.getIp(); }
    public static File getUpdateFolderFile() { return server.getUpdateFolderFile(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static @Nullable Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static @Nullable Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server.dispatchCommand(sender, commandLine);
    }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
    public static Messenger getMessenger() { return server.getMessenger(); }
    public static void shutdown() { server.shutdown(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
    public static Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title) {
        return server.createInventory(owner, size, title);
    }
    public static PlayerProfile createProfile(String name) { return server.createProfile(name); }
    /**
     * With no server set, this stub falls back to the JDK logger named Minecraft, whereas Bukkit
     * calls getLogger on its null server and fails.
     */
    public static Logger getLogger() {
        return server != null ? server.getLogger() : Logger.getLogger("Minecraft");
    }
    public static Server.Spigot spigot() { return server.spigot(); }
}
