// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    /** Paper: runs tasks on the thread that owns this entity. */
    EntityScheduler getScheduler();
}
