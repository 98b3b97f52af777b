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

/**
 * Paper's Server is also an Adventure ForwardingAudience and a plug-in message recipient; this
 * stub is neither, so nothing can be sent to the server as a whole.
 */
public interface Server {
    String getName();
    String getVersion();
    String getMinecraftVersion();
    boolean getOnlineMode();
    String getIp();
    File getUpdateFolderFile();
    Collection<? extends Player> getOnlinePlayers();
    @Nullable Player getPlayer(UUID id);
    @Nullable Player getPlayerExact(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
    Messenger getMessenger();
    void shutdown();
    /** Paper. */
    void restart();
    double[] getTPS();
    double getAverageTickTime();
    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);
    PlayerProfile createProfile(String name);
    Logger getLogger();
    Spigot spigot();

    class Spigot {
        public void restart() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
