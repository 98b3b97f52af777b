package net.lorletix.control.core.task;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Background and timed work through Paper's region schedulers, which plain Paper and Folia both
 * have, so the same code runs on either. Bukkit's own scheduler is never used: it throws on Folia.
 * Folia rejects delays and periods of 0 ticks, so every one is raised to at least 1.
 */
public final class Scheduler {

    private static final boolean FOLIA = detectFolia();

    private final Plugin plugin;
    //Entity tasks cannot be cancelled in bulk, so the timers are remembered for cancelAll.
    private final Set<ScheduledTask> entityTimers = ConcurrentHashMap.newKeySet();

    public Scheduler(final Plugin plugin) {
        this.plugin = plugin;
    }

    //Informational only: the banner, the status menu and the TPS rules read it.
    public boolean isFolia() {
        return FOLIA;
    }

    public void global(final Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    public void globalLater(final Runnable task, final long delayTicks) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, t -> task.run(), Math.max(1L, delayTicks));
    }

    public ScheduledTask globalTimer(final Runnable task, final long delayTicks, final long periodTicks) {
        return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(),
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
    }

    public void async(final Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, t -> task.run());
    }

    /**
     * Runs on the entity's next tick, never inline and in the order asked, so a menu closed from a
     * click handler closes before the next one opens. A task for a player who has left is dropped.
     */
    public void entity(final Entity entity, final Runnable task) {
        entity.getScheduler().run(plugin, t -> task.run(), null);
    }

    public void entityLater(final Entity entity, final Runnable task, final long delayTicks) {
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, Math.max(1L, delayTicks));
    }

    //Null when the entity is already gone.
    public ScheduledTask entityTimer(final Entity entity, final Runnable task, final long delayTicks, final long periodTicks) {
        final ScheduledTask timer = entity.getScheduler().runAtFixedRate(plugin, t -> task.run(), null,
                Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        if (timer != null) {
            entityTimers.removeIf(ScheduledTask::isCancelled);
            entityTimers.add(timer);
        }
        return timer;
    }

    public void cancelAll() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        for (final ScheduledTask timer : entityTimers) timer.cancel();
        entityTimers.clear();
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (final ClassNotFoundException notFolia) {
            return false;
        }
    }
}
