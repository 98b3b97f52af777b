// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * The main thread, ticking 20 times a second for the global and entity schedulers (both run on it,
 * as on Paper), and a small pool for the async scheduler.
 */
final class Ticks implements GlobalRegionScheduler, BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final StandinServer server;
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    /** Tick-based tasks in the order they were scheduled; guarded by itself. */
    private final List<Task> timed = new ArrayList<>();
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final ScheduledThreadPoolExecutor pool;
    private final Thread main;
    private volatile boolean running = true;
    private volatile long tick;
    private volatile long completed;
    private volatile double averageMillis = 1.0;

    Ticks(StandinServer server) {
        this.server = server;
        AtomicInteger count = new AtomicInteger();
        pool = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "Async Task #" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    boolean isMain() { return Thread.currentThread() == main; }
    double averageTickMillis() { return averageMillis; }

    /** Runs the job on the main thread and waits for it; inline if already there. */
    void call(Runnable job) {
        if (isMain() || !running) {
            guarded(job, "a main-thread job");
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            guarded(job, "a main-thread job");
            done.complete(null);
        });
        while (running && !done.isDone()) {
            try {
                done.get(100, TimeUnit.MILLISECONDS);
            } catch (Exception stillWaiting) {
                // Checked again: the server may have stopped meanwhile.
            }
        }
    }

    /** Waits for the next tick to finish, so that what a job deferred by one tick has run too. */
    void settle() {
        long target = tick + 1;
        while (running && !isMain() && completed < target) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    void stop() {
        running = false;
        pool.shutdownNow();
        synchronized (timed) {
            timed.clear();
        }
        if (!isMain()) {
            try {
                main.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            Runnable job;
            try {
                long wait = next - System.nanoTime();
                job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : jobs.poll();
            } catch (InterruptedException e) {
                return;
            }
            if (job != null) {
                job.run();
                continue;
            }
            long start = System.nanoTime();
            if (start < next) continue;
            runTick();
            completed = tick;
            averageMillis = averageMillis * 0.95 + (System.nanoTime() - start) / 1e6 * 0.05;
            next = Math.max(next + TICK_NANOS, System.nanoTime() - 20 * TICK_NANOS);
        }
    }

    private void runTick() {
        tick++;
        List<Task> due = new ArrayList<>();
        synchronized (timed) {
            timed.removeIf(t -> t.due <= tick && due.add(t));
        }
        for (Task task : due) {
            if (!running) return;
            task.run();
            if (task.period > 0 && task.getExecutionState() == ScheduledTask.ExecutionState.IDLE) {
                task.due = tick + task.period;
                synchronized (timed) {
                    timed.add(task);
                }
            }
        }
    }

    void guarded(Runnable job, String what) {
        try {
            job.run();
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Error running " + what, failure);
        }
    }

    private Task schedule(Plugin plugin, Consumer<ScheduledTask> body, @Nullable StandinPlayer owner,
            @Nullable Runnable retired, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, owner, retired, period);
        synchronized (timed) {
            task.due = tick + delay;
            timed.add(task);
        }
        return task;
    }

    private static long atLeastOne(long ticks, String what) {
        if (ticks < 1) throw new IllegalArgumentException(what + " ticks may not be <= 0");
        return ticks;
    }

    /** Drops the tasks of a player who left and runs their retired callbacks. */
    void retire(StandinPlayer player) {
        List<Task> gone = new ArrayList<>();
        synchronized (timed) {
            timed.removeIf(t -> t.owner == player && gone.add(t));
        }
        for (Task task : gone) {
            task.state = ScheduledTask.ExecutionState.CANCELLED;
            if (task.retired != null) guarded(task.retired, "a retired callback");
        }
    }

    /** Cancels every task of a plug-in, on every scheduler, entity tasks included. */
    void cancelAll(Plugin plugin) {
        List<Task> mine = new ArrayList<>();
        synchronized (timed) {
            for (Task task : timed) if (task.plugin == plugin) mine.add(task);
        }
        for (Task task : asyncTasks) if (task.plugin == plugin) mine.add(task);
        mine.forEach(Task::cancel);
    }

    // ------------------------------------------------------------ global region

    @Override
    public void execute(Plugin plugin, Runnable run) {
        schedule(plugin, t -> run.run(), null, null, 1, 0);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, null, null, atLeastOne(delayTicks, "Delay"), 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(plugin, task, null, null, atLeastOne(initialDelayTicks, "Initial delay"), atLeastOne(periodTicks, "Period"));
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> mine = new ArrayList<>();
        synchronized (timed) {
            for (Task task : timed) if (task.plugin == plugin && task.owner == null) mine.add(task);
        }
        mine.forEach(Task::cancel);
    }

    // ------------------------------------------------------------ entity

    EntityScheduler entity(StandinPlayer player) {
        return new EntityScheduler() {
            @Override
            public @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired, long delayTicks) {
                atLeastOne(delayTicks, "Delay");
                return player.isOnline() ? schedule(plugin, task, player, retired, delayTicks, 0) : null;
            }

            @Override
            public @Nullable ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired,
                    long initialDelayTicks, long periodTicks) {
                atLeastOne(initialDelayTicks, "Initial delay");
                atLeastOne(periodTicks, "Period");
                return player.isOnline() ? schedule(plugin, task, player, retired, initialDelayTicks, periodTicks) : null;
            }
        };
    }

    // ------------------------------------------------------------ async

    final AsyncScheduler async = new AsyncScheduler() {
        @Override
        public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
            return submit(plugin, task, 0, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public void cancelTasks(Plugin plugin) {
            for (Task task : asyncTasks) if (task.plugin == plugin) task.cancel();
        }
    };

    private ScheduledTask submit(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        if (delay < 0) throw new IllegalArgumentException("Delay may not be < 0");
        Task task = new Task(plugin, body, null, null, period);
        asyncTasks.add(task);
        Runnable run = () -> {
            task.run();
            if (task.period == 0 || task.isCancelled()) asyncTasks.remove(task);
        };
        task.future = period > 0 ? pool.scheduleAtFixedRate(run, delay, period, unit) : pool.schedule(run, delay, unit);
        return task;
    }

    // ------------------------------------------------------------ Bukkit (bStats only)

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable runnable) {
        schedule(plugin, t -> runnable.run(), null, null, 1, 0);
        // The returned BukkitTask has no link to the task scheduled just above, so nothing done
        // through it reaches that task, unlike Bukkit, where the task that runTask returns
        // identifies the scheduled task and can cancel it.
        return new BukkitTask() {
        };
    }

    /** One task of any scheduler; period 0 means it runs once. */
    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final @Nullable StandinPlayer owner;
        final @Nullable Runnable retired;
        final long period;
        long due;
        volatile @Nullable Future<?> future;
        volatile ExecutionState state = ExecutionState.IDLE;

        Task(Plugin plugin, Consumer<ScheduledTask> body, @Nullable StandinPlayer owner, @Nullable Runnable retired, long period) {
            this.plugin = plugin;
            this.body = body;
            this.owner = owner;
            this.retired = retired;
            this.period = period;
        }

        void run() {
            synchronized (this) {
                if (state != ExecutionState.IDLE) return;
                state = ExecutionState.RUNNING;
            }
            guarded(() -> body.accept(this), "a task of " + plugin.getName());
            synchronized (this) {
                if (state == ExecutionState.CANCELLED_RUNNING) state = ExecutionState.CANCELLED;
                else if (state == ExecutionState.RUNNING) state = period > 0 ? ExecutionState.IDLE : ExecutionState.FINISHED;
            }
        }

        @Override public ExecutionState getExecutionState() { return state; }

        @Override
        public synchronized CancelledState cancel() {
            switch (state) {
                case IDLE -> {
                    state = ExecutionState.CANCELLED;
                    synchronized (timed) {
                        timed.remove(this);
                    }
                    Future<?> f = future;
                    if (f != null) f.cancel(false);
                    asyncTasks.remove(this);
                    return CancelledState.CANCELLED_BY_CALLER;
                }
                case RUNNING -> {
                    if (period == 0) return CancelledState.RUNNING;
                    state = ExecutionState.CANCELLED_RUNNING;
                    Future<?> f = future;
                    if (f != null) f.cancel(false);
                    asyncTasks.remove(this);
                    return CancelledState.NEXT_RUNS_CANCELLED;
                }
                case CANCELLED_RUNNING -> {
                    return CancelledState.NEXT_RUNS_CANCELLED_ALREADY;
                }
                case CANCELLED -> {
                    return CancelledState.CANCELLED_ALREADY;
                }
                default -> {
                    return CancelledState.ALREADY_EXECUTED;
                }
            }
        }
    }
}
