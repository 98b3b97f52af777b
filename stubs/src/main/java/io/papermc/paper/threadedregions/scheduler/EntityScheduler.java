// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** Tasks of a retired entity (a player who left) are dropped and their retired callback runs. */
public interface EntityScheduler {
    @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);
    @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired, long delayTicks);
    @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
            long initialDelayTicks, long periodTicks);
}
