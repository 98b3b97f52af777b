/*
 * Drives restarts that are timed, planned or triggered, and also runs scheduled console commands,
 * using settings that reload() reads again on each call. A small state file persists the crash
 * flag, the last restart, skips, postpones, task memory and task toggles. start() reads that state
 * once to classify the previous run and then calls reload(), which builds the settings, the panel,
 * the restart method and the plan. replan() fills planned, plannedMillis and nextTask, and
 * updateTimer() keeps a once-a-second global timer only while something needs it. Each pulse of
 * run() ticks the live Countdown or opens one from the plan, the empty-server check or the health
 * rules, and then runs any due tasks. When a countdown finishes, end() records the restart, moves
 * or kicks players and hands over to execute(), while staff commands and the API queue their
 * changes on the global scheduler.
 */
package net.lorletix.control.automation;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.api.event.ScheduledTaskRunEvent;
import net.lorletix.control.api.event.ServerRestartEvent;
import net.lorletix.control.api.event.ServerRestartScheduleEvent;
import net.lorletix.control.api.event.ServerRestartWarningEvent;
import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.gui.MenuLayout;
import net.lorletix.control.core.text.MessageService;
import net.lorletix.control.core.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Automatic restarts and scheduled commands, all governed by {@code automation.yml}
 * (Premium). Without a licence the file is still loaded and kept, but nothing is restarted
 * or run. The restart method is resolved on every reload and shown on the confirmation
 * screen.
 */
public final class AutomationService implements Listener {

    /**
     * The Pterodactyl connection from {@code panel.yml}; ready only when all three values
     * are set.
     */
    public record Panel(String url, String apiKey, String server) {

        /**
         * The empty connection used when panel.yml is absent or not a regular file; its ready() is
         * false because all three values are blank.
         */
        static final Panel NONE = new Panel("", "", "");

        /**
         * True only when url, key and server id are all non-blank. resolveMethod() passes this to
         * the resolver, and execute() checks it again before contacting the panel, so a
         * half-filled panel.yml counts as no panel.
         */
        public boolean ready() {
            return !url.isBlank() && !apiKey.isBlank() && !server.isBlank();
        }
    }

    private static final String FILE = "automation.yml";
    private static final String PANEL_FILE = "panel.yml";
    /**
     * Lives in the plugin data folder and carries, across restarts, the running flag, start and
     * stop times, the last restart, the skip and postpone marks, per-task memory and task toggles.
     */
    private static final String STATE_FILE = "automation-state.yml";

    /** The health rules are checked every N runs of the once-a-second timer. */
    private static final int HEALTH_EVERY = 5;

    private final ControlCore core;
    /**
     * Taken from the JVM start time rather than plugin enable, so uptime-based planning, the
     * empty-server uptime gate and the health uptime all count from process start.
     */
    private final Instant startup;
    private final AutomationState state;
    private final Integrations.Games games;
    /**
     * The announcement integration; present() decides whether onStart() may hand the visible
     * countdown over to it.
     */
    private final Integrations.Announcement announcement = new Integrations.Announcement();

    /**
     * Volatile because getters are read from command and API callers; reload() replaces the whole
     * object instead of editing it, so a reader sees either the old settings or the new ones.
     */
    private volatile AutomationSettings settings = AutomationSettings.defaults();
    /**
     * Null until the first resolveMethod(); several readers treat null as "no automatic method".
     */
    private volatile MethodResolver.Report method;
    private volatile Panel panel = Panel.NONE;

    /**
     * Rebuilt by reload() from the health settings, so a reload starts the health samples over.
     */
    private HealthWatch health = new HealthWatch(HealthWatch.Settings.OFF);

    /**
     * The one live countdown, real or simulated; null means nothing is counting down. Code that
     * sets or clears it runs from the timer or from tasks queued on the global scheduler.
     */
    private volatile Countdown countdown;
    /**
     * The next restart from the schedule or uptime rules. It is cleared once beginPlanned() turns
     * it into a countdown and is recomputed by replan().
     */
    private volatile Planner.Planned planned;
    /**
     * Epoch millis of the planned restart. It can lie later than planned.at() after a postpone
     * from beginPlanned(), from delay() or from the stored postpone target.
     */
    private volatile long plannedMillis;

    /** A postponed restart does not begin its countdown before this. */
    private long notBefore;

    /** The empty-server restart may not start before this. */
    private long emptyQuietUntil;

    /** When the restart started waiting for running ShadowGames matches. */
    private long matchWaitStarted;

    /** Whether ShadowAnnouncement took the current countdown on, so plain chat must not repeat it. */
    private boolean announcementHolds;

    /**
     * One boss bar per locale tag, shared by all players of that language, so each tick updates
     * one bar object per language instead of one per player.
     */
    private final Map<String, BossBar> bars = new HashMap<>();
    /**
     * Task name to the epoch millis of its next start. The LinkedHashMap keeps the configured
     * order, so due tasks run in the order they were planned.
     */
    private final Map<String, Long> nextTask = new LinkedHashMap<>();

    /**
     * The once-a-second global timer that calls run(); null while nothing needs polling.
     */
    private ScheduledTask timer;
    /**
     * A one-minute timer kept only while automation is configured but unlicensed, so activating a
     * licence is picked up without a reload.
     */
    private ScheduledTask licenceWatch;
    /**
     * Counts pulses of run(); the health rules are checked when it is a multiple of HEALTH_EVERY.
     */
    private int runs;
    /**
     * The licence state last acted on. run(), licenceChanged() and the licence watch compare
     * against it, so a change triggers one re-resolve and replan.
     */
    private boolean lastPremium;
    /**
     * Makes the Folia notice about missing TPS appear once per process.
     */
    private boolean foliaHealthSaid;
    /**
     * After the first severe "restarts are OFF" message, quiet replans stay silent; loud replans
     * log it again.
     */
    private boolean redSaid;

    /**
     * The fields from here to previousCrash are filled once by start() and only read afterwards.
     */
    private volatile String previousStart = "";
    private volatile String previousTrigger = "";
    private volatile long previousDownSeconds;
    private volatile boolean previousCrash;

    /**
     * Only wires dependencies. Nothing is read or scheduled until start() is called at enable.
     */
    public AutomationService(ControlCore core) {
        this.core = core;
        // The JVM start time in epoch millis, so a plugin reload does not reset the uptime.
        this.startup = Instant.ofEpochMilli(
                ManagementFactory.getRuntimeMXBean().getStartTime());
        // The state file sits in the same data folder as the config files.
        this.state = new AutomationState(new File(core.configs().dataFolder(), STATE_FILE));
        this.games = new Integrations.Games(core.logger());
    }

    /** Called once at enable: reads the state, works out how we came back, and starts. */
    public void start() {
        // The state must be loaded before any of the checks below read its fields.
        state.load();
        // One timestamp for the whole classification, so the down time and the new startedAt
        // agree.
        long now = System.currentTimeMillis();

        boolean known = state.exists();
        // A running flag that is still true means the last run set it here without a later stop()
        // clearing it, which is what marks a crash or a killed process.
        previousCrash = known && state.running;
        if (previousCrash) {
            core.logger().warning("The previous shutdown was not clean (a crash, or the process "
                    + "was killed): no clean stop was recorded after the start of "
                    + DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(Instant.ofEpochMilli(
                            state.startedAt).atZone(ZoneId.systemDefault())) + ".");
            // A crash takes precedence: no restart details are reported even if a last restart is
            // stored.
            previousStart = "crash";
        } else if (state.lastRestart != null && state.stoppedAt > 0
                && state.lastRestart.requestedAt() <= state.stoppedAt
                && now - state.stoppedAt < Duration.ofDays(1).toMillis()
                && state.stoppedAt - state.lastRestart.requestedAt() < Duration.ofMinutes(15)
                        .toMillis()) {
            // Reached only when the stored restart was requested at most 15 minutes before the
            // recorded stop, and that stop is under a day old. For example, a request at 12:00:00,
            // a stop at 12:00:40 and now 12:01:10 give down = 30 seconds.
            long down = Math.max(0, now - state.stoppedAt);
            // A blank trigger, such as a command restart, falls back to the origin name, so the
            // log and previousTrigger are never empty for a deliberate restart.
            String by = state.lastRestart.trigger().isBlank() ? state.lastRestart.origin()
                    : state.lastRestart.trigger();
            core.logger().info("Restarted by " + by + " (" + state.lastRestart.method()
                    + "), down for " + TextUtil.number(down / 1000) + " seconds.");
            previousStart = "restart";
            previousTrigger = by;
            previousDownSeconds = down / 1000;
        } else if (known) {
            // The state existed and was stopped cleanly, but not by a recent recorded restart.
            previousStart = "clean";
        }

        /** The after-start commands are owed after a deliberate restart, not after a crash. */
        boolean owedAfterStart = state.afterStartPending && !previousCrash;
        // The running flag is saved before anything else happens. A crash from here on is then
        // detected at the next start, and the owed after-start flag is consumed so it cannot fire
        // twice.
        state.running = true;
        state.startedAt = now;
        state.afterStartPending = false;
        saveState();

        // Must be registered before connect() can send the proxy's Connect message on this channel
        // when a restart ends.
        Bukkit.getMessenger().registerOutgoingPluginChannel(core.plugin(), "BungeeCord");
        // reload() builds the settings, the panel, the method and the plan that the two calls
        // below depend on.
        reload();

        // Queued only after reload(), because scheduleAfterStart() reads the freshly loaded
        // settings and licence.
        if (owedAfterStart) {
            scheduleAfterStart();
        }
        // Always scheduled; the delayed check itself decides whether any RUN_ONCE task missed a
        // time.
        scheduleMissedTasks();
    }

    /**
     * Re-reads {@code automation.yml} and everything derived from it: the panel, the method,
     * the plan. A countdown already running keeps its own target.
     */
    public void reload() {
        // A missing config file is passed on as null, so read() produces the settings from that
        // case too.
        ConfigFile file = core.configs().get(FILE);
        AutomationSettings read = AutomationSettings.read(file == null ? null : file.raw());
        // Problems found while reading are logged as warnings; the settings are still applied.
        for (String problem : read.problems()) {
            core.logger().warning(problem);
        }
        this.settings = read;
        this.panel = readPanel();
        // The health watch is recreated from the new rules, which discards samples collected under
        // the old ones.
        this.health = new HealthWatch(read.health);

        // This logs the notice only when automation.yml was just created while config.yml already
        // existed. That means an upgraded install, not a fresh one.
        if (core.configs().justCreated(FILE) && core.configs().main() != null
                && core.configs().main().exists() && !core.configs().justCreated("config.yml")) {
            /** A new file on an old install is noticed; on a fresh install everything is. */
            core.logger().info("New in this version: " + FILE + ", automatic restarts and "
                    + "scheduled commands (Premium). Nothing is scheduled until you fill it in.");
        }

        // The order matters. readPanel() must run before resolveMethod(), because the resolver is
        // told panel.ready(), and replan() needs the resolved method to decide whether automatic
        // restarts are allowed.
        resolveMethod();
        // Recorded here so the next pulse of run() does not treat the state it already acted on as
        // a licence change.
        this.lastPremium = premium();
        // A loud replan logs the next restart and the method on every reload. A countdown already
        // running is not touched because replan() does not read or replace countdown.
        replan(true);
    }

    /** Stops the timers and records a clean stop. */
    public void stop() {
        // The pulse is cancelled first so no tick can start or finish a countdown while shutdown
        // proceeds.
        cancelTimer();
        if (licenceWatch != null) {
            licenceWatch.cancel();
            licenceWatch = null;
        }
        // The plug-in is already disabled here and Paper refuses its tasks, so the bars go at once.
        for (Player player : Bukkit.getOnlinePlayers()) {
            bars.values().forEach(player::hideBossBar);
        }
        bars.clear();
        // A countdown carried by the announcement integration is stopped there too, so it does not
        // keep counting after shutdown.
        if (announcementHolds) {
            announcement.stop();
        }
        // Recording a clean stop with its time lets start() tell a clean stop from a crash and
        // compute the down time after a restart.
        state.running = false;
        state.stoppedAt = System.currentTimeMillis();
        saveState();
    }

    /** Starts or stops automation at once when the licence changes; no reload needed. */
    public void licenceChanged() {
        // Queued on the global scheduler like run(). The early return makes repeated notifications
        // of the same licence state harmless.
        core.scheduler().global(() -> {
            if (premium() == lastPremium) {
                return;
            }
            this.lastPremium = premium();
            resolveMethod();
            replan(true);
        });
    }

    /**
     * Premium means the licence limits allow automation. Most entry points check this live instead
     * of caching it.
     */
    public boolean premium() {
        return core.license().limits().automation();
    }

    public AutomationSettings settings() {
        return settings;
    }

    public MethodResolver.Report method() {
        return method;
    }

    public Countdown countdown() {
        return countdown;
    }

    public Planner.Planned planned() {
        return planned;
    }

    public ZoneId zone() {
        return settings.zone;
    }

    public AutomationState state() {
        return state;
    }

    /** Whether the previous run ended without a clean shutdown. */
    public boolean previousCrash() {
        return previousCrash;
    }

    /** {@code clean}, {@code restart} or {@code crash}: how this run started. */
    public String previousStart() {
        return previousStart;
    }

    /** Who asked for the previous restart, when it was deliberate. */
    public String previousTrigger() {
        return previousTrigger;
    }

    public long previousDownSeconds() {
        return previousDownSeconds;
    }

    /** The next automatic restart: the running countdown's target first, then the plan. */
    public Optional<Instant> nextRestart() {
        // A simulated countdown is ignored here, so the GUI and status show the real plan during a
        // simulation.
        Countdown current = countdown;
        if (current != null && !current.simulated()) {
            return Optional.of(Instant.ofEpochMilli(current.target()));
        }
        Planner.Planned next = planned;
        // plannedMillis is returned instead of planned.at(), so any postpone shows up in the
        // reported time.
        return next == null ? Optional.empty() : Optional.of(Instant.ofEpochMilli(plannedMillis));
    }

    /** The reason of {@link #nextRestart()}, on the viewer's language. */
    public String nextReason(CommandSender viewer) {
        // Follows the same precedence as nextRestart(): the running real countdown, then the plan,
        // and otherwise an empty string.
        Countdown current = countdown;
        if (current != null && !current.simulated()) {
            return reasonText(viewer, current);
        }
        Planner.Planned next = planned;
        if (next == null) {
            return "";
        }
        // A planned restart has no requesting plugin, so that placeholder is blank.
        return core.messages().text(viewer, next.origin().reasonKey(),
                "trigger", next.trigger(), "plugin", "");
    }

    public boolean restartPending() {
        Countdown current = countdown;
        return current != null && !current.simulated();
    }

    /**
     * A snapshot in configured order, so callers cannot change the settings' own map.
     */
    public List<TaskSpec> tasks() {
        return List.copyOf(settings.tasks.values());
    }

    /**
     * The name is trimmed and matched case-insensitively by a linear scan; the first match wins,
     * and null gives null.
     */
    public TaskSpec task(String name) {
        if (name == null) {
            return null;
        }
        for (TaskSpec task : settings.tasks.values()) {
            if (task.name().equalsIgnoreCase(name.trim())) {
                return task;
            }
        }
        return null;
    }

    /** Whether the task is enabled right now, counting a toggle stored in the state. */
    public boolean taskOn(TaskSpec task) {
        // A stored toggle wins over the configured enabled flag; toggleTask() stores one only when
        // it differs from the config.
        Boolean flipped = state.overrides.get(task.name());
        return flipped != null ? flipped : task.enabled();
    }

    public boolean tasksPaused() {
        return state.tasksPaused;
    }

    /**
     * Null when the task has no planned start, for example when it is off, has no triggers or
     * returned no next time.
     */
    public Long nextRun(TaskSpec task) {
        return nextTask.get(task.name());
    }

    // --- the plan -------------------------------------------------------------------------

    /** Asks the machine how a restart could be run, and remembers the answer. */
    private void resolveMethod() {
        // Re-read each time, so edits to spigot.yml or to the start loop in the server root are
        // seen on the next resolve.
        String script = spigotRestartScript();
        Path root = serverRoot();
        // The resolver sees the configured method, a probe of the real machine, the Spigot restart
        // script, the root, whether the panel is ready and the licence, and reports the chosen
        // method and its light.
        this.method = MethodResolver.resolve(settings.method, new RealProbe(),
                script, root, panel.ready(), premium());
    }

    /**
     * Works out when the next restart happens and when each task runs next.
     *
     * @param loud whether to log the result
     */
    private void replan(boolean loud) {
        // Settings and licence are read once at the top, so one replan works from a consistent
        // view.
        AutomationSettings s = settings;
        boolean premium = premium();
        ZonedDateTime now = ZonedDateTime.now(s.zone);

        // The old plan is cleared first. Any branch below that plans nothing therefore leaves no
        // stale restart or task times behind.
        this.planned = null;
        this.plannedMillis = 0;
        nextTask.clear();

        if (s.enabled && premium) {
            // The plan is refused when restarts are on, the resolved method does not allow
            // automatic restarts, and some automatic source is configured: a schedule, max uptime,
            // empty-after-uptime or health. Planning a restart nothing would come back from is
            // replaced by a severe log.
            if (s.restartEnabled && method != null && !method.automaticAllowed()
                    && (!s.schedule.isEmpty() || !s.maxUptime.isZero()
                    || !s.emptyAfterUptime.isZero() || s.health.enabled())) {
                if (loud || !redSaid) {
                    redSaid = true;
                    core.logger().severe("Automatic restarts are OFF: nothing would start this "
                            + "server again (" + core.messages().string(
                                    "automation.restart.method.why." + method.reasonKey())
                            + "). Run /" + core.messages().label() + " restart setup to see the "
                            + "three ways to fix it.");
                }
            } else {
                // Zero in skipUntil means no skip. Otherwise it is the point before which the
                // planner must not pick an occurrence, written by cancelCountdown() and
                // skipOccurrence().
                Instant skip = state.skipUntil > 0 ? Instant.ofEpochMilli(state.skipUntil) : null;
                Planner.Planned next = Planner.next(s, now, startup, skip);
                if (next != null) {
                    this.planned = next;
                    this.plannedMillis = next.at().toInstant().toEpochMilli();
                    /** A stored postpone within a day of the plan is honoured across a restart. */
                    if (state.postponedTarget > plannedMillis && state.postponedTimes > 0
                            && state.postponedTarget - plannedMillis < Duration.ofDays(1)
                                    .toMillis()) {
                        // For example, a plan of 04:00 with a stored postponed target of 04:30 and
                        // one postpone keeps 04:30, because it is less than a day later. A target
                        // a day or more past the plan, or one not later than it, is ignored as
                        // stale.
                        plannedMillis = state.postponedTarget;
                    }
                    if (loud) {
                        core.logger().info("Next automatic restart: "
                                + next.at().toLocalDateTime().toString().replace('T', ' ')
                                + " " + s.zone.getId() + " (" + next.trigger() + "), method "
                                + method.method() + " (" + method.light() + ").");
                    }
                }
            }
            // Task times are planned whether or not a restart could be planned; tasks that are off
            // or have no triggers get no entry.
            for (TaskSpec task : s.tasks.values()) {
                if (!taskOn(task) || task.triggers().isEmpty()) {
                    continue;
                }
                // Each task computes its own next start from now in the configured zone and the
                // JVM startup; null means it has none.
                ZonedDateTime at = task.next(now, startup);
                if (at != null) {
                    nextTask.put(task.name(), at.toInstant().toEpochMilli());
                }
            }
        } else if (s.enabled && !premium && s.anythingAutomatic() && loud) {
            // Only on loud replans, so the unlicensed notice appears at reload or a licence change
            // and not on every quiet replan.
            core.license().feature("automatic restarts and scheduled commands (automation.yml "
                    + "is kept as it is and starts working when a licence is activated)", false);
        }

        if (loud && s.enabled) {
            // The method part prints "none" and "?" when no method was resolved, so this summary
            // works before resolveMethod() has succeeded.
            core.logger().info("Automation: time zone " + s.zone.getId() + (s.zoneFromSystem
                    ? " (system)" : "") + ", restart method " + (method == null
                            || method.method() == null ? "none" : method.method())
                    + " (" + (method == null ? "?" : method.light()) + ").");
        }
        // This runs last, because whether the timer is needed depends on the plan and tasks just
        // computed.
        updateTimer();
    }

    private void updateTimer() {
        AutomationSettings s = settings;
        boolean premium = premium();
        // The timer is needed for a countdown, a plan or task times. The empty-server and health
        // rules also need it even with no plan, because they are polled, but only when licensed
        // and a method allows automatic restarts.
        boolean needed = countdown != null || planned != null || !nextTask.isEmpty()
                || (premium && s.enabled && s.restartEnabled
                    && (!s.emptyAfterUptime.isZero() || s.health.enabled())
                    && method != null && method.automaticAllowed());
        if (needed && timer == null) {
            // Starts after 20 ticks and repeats every 20 ticks, so run() executes about once a
            // second on the global scheduler.
            timer = core.scheduler().globalTimer(this::run, 20L, 20L);
        } else if (!needed) {
            cancelTimer();
        }
        /** Without a licence, check once a minute whether one was activated. */
        boolean watch = !premium && s.enabled && s.anythingAutomatic();
        // Polls every 1200 ticks, one minute. When the licence flips, licenceChanged() replans,
        // and the next updateTimer() then cancels this watch.
        if (watch && licenceWatch == null) {
            licenceWatch = core.scheduler().globalTimer(() -> {
                if (premium() != lastPremium) {
                    licenceChanged();
                }
            }, 20L * 60, 20L * 60);
        } else if (!watch && licenceWatch != null) {
            licenceWatch.cancel();
            licenceWatch = null;
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            try {
                // Exceptions from cancelling are swallowed so stop() and replanning can continue
                // and the field is still cleared.
                timer.cancel();
            } catch (Exception ignored) {
            }
            timer = null;
        }
    }

    /** The once-a-second pulse: the countdown, the planned restart, the rules, the tasks. */
    private void run() {
        // Any exception is reported with an id and logged, so it never reaches the scheduler and
        // the repeating timer keeps calling run().
        try {
            long now = System.currentTimeMillis();
            runs++;
            // A licence change is noticed within one pulse while the timer runs. This is the same
            // re-resolve and replan that licenceChanged() performs.
            if (premium() != lastPremium) {
                lastPremium = premium();
                resolveMethod();
                replan(true);
            }
            Countdown current = countdown;
            if (current != null) {
                tickCountdown(current, now);
            } else if (planned != null && now >= Math.max(notBefore,
                    plannedMillis - settings.countdown.longest() * 1000L)) {
                beginPlanned(now);
            }
            // New countdowns from the empty-server or health rules are considered only while none
            // runs, and they are checked again after a plan may just have opened one.
            if (countdown == null && premium()) {
                checkEmpty(now);
                if (runs % HEALTH_EVERY == 0) {
                    checkHealth(now);
                }
            } else if (settings.health.enabled() && runs % HEALTH_EVERY == 0 && premium()) {
                /** A countdown is running: only keep the health samples, start nothing. */
                sampleHealthOnly(now);
            }
            // Tasks run on every pulse, regardless of any countdown.
            runDueTasks(now);
            // When nothing is left to wait for, updateTimer() decides whether the timer stops; it
            // keeps the timer alive for the empty-server and health rules.
            if (countdown == null && planned == null && nextTask.isEmpty()) {
                updateTimer();
            }
        } catch (Exception e) {
            String id = core.errors().report(e, "automation");
            core.logger().warning("Automation step failed (" + id + ").");
        }
    }

    /** The planned time arrived: either one more postpone for a full server, or the countdown. */
    private void beginPlanned(long now) {
        // The plan is read once; the null check guards against a replan having just cleared it.
        Planner.Planned next = planned;
        AutomationSettings s = settings;
        if (next == null) {
            return;
        }
        int online = Bukkit.getOnlinePlayers().size();
        // For example, with a threshold of 50, 60 players online, a maximum of 3 and 1 postpone so
        // far, this becomes postpone 2. With postponeBy = 10 minutes, a plan at 04:00 and now
        // 03:55, plannedMillis becomes 04:10 and notBefore 04:05.
        if (s.postponeAbovePlayers > 0 && online > s.postponeAbovePlayers
                && state.postponedTimes < s.postponeMaxTimes) {
            state.postponedTimes++;
            // Taking the max with now means a plan already in the past is postponed from now and
            // not from its old time.
            plannedMillis = Math.max(plannedMillis, now) + s.postponeBy.toMillis();
            // notBefore holds off the next check. Without it, run() would see the new early-start
            // point at once and postpone again every second.
            notBefore = now + s.postponeBy.toMillis();
            // Stored so replan() can honour the postponed time after a reload or a restart.
            state.postponedTarget = plannedMillis;
            saveState();
            notifyStaff("automation.restart.postponed-players",
                    "players", String.valueOf(online),
                    "time", spokenFor(null, s.postponeBy.toSeconds()),
                    "n", String.valueOf(state.postponedTimes),
                    "max", String.valueOf(s.postponeMaxTimes));
            return;
        }
        // The countdown targets plannedMillis, which includes postpones, while origin and trigger
        // come from the plan.
        String reasonKey = next.origin().reasonKey();
        Countdown fresh = new Countdown(plannedMillis, next.origin(), next.trigger(), null,
                reasonKey, "", false);
        // When a plugin cancels, this occurrence is skipped and the next one is planned, instead
        // of being asked again every second.
        if (!scheduleEvent(fresh)) {
            skipOccurrence();
            return;
        }
        this.countdown = fresh;
        // Clearing the plan hands the target over to the countdown; replan() fills the plan again
        // after a cancel or a simulation.
        this.planned = null;
    }

    /**
     * Announces a restart and asks plugins whether it may stand.
     *
     * @return false when a plugin cancelled it
     */
    private boolean scheduleEvent(Countdown countdown) {
        // Passes the target, the reason in the default language, the origin name and the
        // simulation flag, and is called synchronously so the cancelled flag can be read right
        // after.
        ServerRestartScheduleEvent event = new ServerRestartScheduleEvent(
                Instant.ofEpochMilli(countdown.target()), reasonText(null, countdown),
                countdown.origin().name(), countdown.simulated());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            core.logger().info("A plugin cancelled the restart planned for "
                    + Instant.ofEpochMilli(countdown.target()) + ".");
            return false;
        }
        return true;
    }

    private void tickCountdown(Countdown c, long now) {
        AutomationSettings s = settings;
        AutomationSettings.Countdown cd = s.countdown;
        // Without a licence a real countdown gets no before-restart commands. A simulated one
        // still lists the configured ones, because they are only echoed and never dispatched.
        Map<Long, List<String>> before = !premium() && !c.simulated() ? Map.of() : s.before;
        // The countdown works out which mark, commands, start and finish fall on this tick. The
        // steps below only act on that result.
        Countdown.Step step = c.tick(now, cd, before);
        if (step.started()) {
            // The flag tells onStart() whether the first mark already sends the chat line, so the
            // opening message is not sent twice.
            onStart(c, now, step.at(cd.chat()));
        }
        for (String command : step.commands()) {
            // In a simulation each before-restart command is shown to the allowed players and the
            // console instead of being run.
            if (c.simulated()) {
                for (CommandSender to : withConsole(audience(c))) {
                    reply(to, "automation.restart.simulation-command", "command", command);
                }
            } else {
                core.logger().info("Before the restart: " + command);
                dispatch(command);
            }
        }
        // The warning event fires at every mark, even when the announcement integration carries
        // the visible countdown.
        if (step.mark() != null) {
            ServerRestartWarningEvent warning = new ServerRestartWarningEvent(step.mark(),
                    reasonText(null, c), c.simulated());
            Bukkit.getPluginManager().callEvent(warning);
            /** When ShadowAnnouncement carries this countdown, the plain channels stay quiet. */
            if (!announcementHolds) {
                say(c, step, cd);
            }
        }
        // Boss bars are refreshed on every tick, not only at marks, so progress moves smoothly.
        if (!announcementHolds) {
            updateBars(c, now, cd);
        }
        // end() may move the target for running matches instead of restarting, so finishing is
        // decided there.
        if (step.finished()) {
            end(c, now);
        }
    }

    /** The countdown has started: ShadowAnnouncement is asked once, the opening line is said. */
    private void onStart(Countdown c, long now, boolean markSaysIt) {
        // The first tick of a countdown: it may hand the countdown to the announcement
        // integration, tells simulation viewers, and logs the start.
        AutomationSettings.Countdown cd = settings.countdown;
        long left = c.secondsLeft(now);
        // Only a real countdown may be handed over, and only when the setting is not NEVER and the
        // integration is present; whether it accepted decides if our channels stay quiet.
        if (!c.simulated() && !"NEVER".equals(cd.announcement()) && announcement.present()) {
            this.announcementHolds = announcement.start(Instant.ofEpochMilli(c.target()),
                    "restart");
            if (!announcementHolds && "ALWAYS".equals(cd.announcement())) {
                core.logger().warning("countdown.use-shadowannouncement is ALWAYS, but "
                        + "ShadowAnnouncement did not take the countdown: our own channels "
                        + "speak instead.");
            }
        }
        // A simulation tells the allowed players and the console how long it runs and which method
        // a real restart would use.
        if (c.simulated()) {
            for (CommandSender to : withConsole(audience(c))) {
                reply(to, "automation.restart.simulation",
                        "time", spokenFor(to, left), "method", methodName(to));
            }
        }
        // The opening chat line is skipped when the integration carries the countdown, or when the
        // first mark already says it through say().
        if (!announcementHolds && !markSaysIt) {
            for (CommandSender to : audience(c)) {
                send(to, c, "automation.restart.chat", left);
            }
        }
        // Logs the seconds left, the reason and, when known, who asked; simulations carry a
        // prefix.
        core.logger().info((c.simulated() ? "[SIMULATION] " : "") + "Restart in " + left
                + "s: " + reasonText(null, c) + (c.by().isBlank() ? "" : " (" + c.by() + ")"));
    }

    /** Per-player countdown output, on each player's own thread on Folia. */
    private void say(Countdown c, Countdown.Step step, AutomationSettings.Countdown cd) {
        // Each channel reads its own marks from the settings, so one mark can, for example, show a
        // title without playing a sound.
        long left = step.secondsLeft();
        boolean chat = step.at(cd.chat());
        boolean title = step.at(cd.title());
        boolean actionbar = step.at(cd.actionbar());
        boolean sound = step.at(cd.soundAt());
        // The sound is resolved once per mark, not per player; null means no sound at this mark.
        Sound effect = sound ? MessageService.soundOf(cd.sound()) : null;
        for (CommandSender to : audience(c)) {
            if (chat) {
                send(to, c, "automation.restart.chat", left);
            }
            // Titles, action bars and sounds need a player, so other senders only get the chat
            // line above.
            if (!(to instanceof Player player)) {
                continue;
            }
            // The arguments are rendered here, before the hop to the player's scheduler, in the
            // player's own language.
            Object[] args = args(player, c, left);
            if (!title && !actionbar && effect == null) {
                continue;
            }
            // The player's effects are sent from the player's own entity scheduler. The online
            // check covers players who left between queueing and running.
            core.scheduler().entity(player, () -> {
                if (!player.isOnline()) {
                    return;
                }
                if (title) {
                    player.showTitle(net.kyori.adventure.title.Title.title(
                            prefixed(c, core.messages().render(player,
                                    "automation.restart.title", args)),
                            core.messages().render(player, "automation.restart.subtitle", args)));
                }
                if (actionbar) {
                    player.sendActionBar(prefixed(c, core.messages().render(player,
                            "automation.restart.actionbar", args)));
                }
                if (effect != null) {
                    player.playSound(player.getLocation(), effect, cd.volume(), cd.pitch());
                }
            });
        }
    }

    private void send(CommandSender to, Countdown c, String key, long left) {
        // Players get the line on their entity scheduler with an online check; any other sender is
        // written to directly.
        if (to instanceof Player player) {
            Object[] args = args(player, c, left);
            core.scheduler().entity(player, () -> {
                if (player.isOnline()) {
                    player.sendMessage(prefixed(c, core.messages().render(player, key, args)));
                }
            });
        } else {
            to.sendMessage(prefixed(c, core.messages().render(to, key, args(to, c, left))));
        }
    }

    private net.kyori.adventure.text.Component prefixed(Countdown c,
            net.kyori.adventure.text.Component line) {
        // Real countdowns go out unchanged; simulated ones get the simulation tag in front so
        // nobody mistakes them for a real restart.
        if (!c.simulated()) {
            return line;
        }
        return core.messages().render(null, "automation.restart.simulation-tag").append(line);
    }

    private Object[] args(CommandSender viewer, Countdown c, long left) {
        // Alternating placeholder names and values for the message service: time, reason and raw
        // seconds.
        return new Object[]{"time", spokenFor(viewer, left),
                "reason", reasonText(viewer, c), "seconds", String.valueOf(left)};
    }

    private List<CommandSender> audience(Countdown c) {
        // Every online player for a real countdown, and only holders of the simulate permission
        // for a simulation. The console is not included, and callers add it with withConsole().
        List<CommandSender> out = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (c.simulated() && !player.hasPermission("shadowcontrol.restart.simulate")) {
                continue;
            }
            out.add(player);
        }
        return out;
    }

    private void updateBars(Countdown c, long now, AutomationSettings.Countdown cd) {
        // A countdown decides itself when its bar is shown; before that, no bar is created or
        // updated.
        if (!c.bossbarShown(now)) {
            return;
        }
        long left = c.secondsLeft(now);
        float progress = c.progress(now);
        // Unknown or blank colour and overlay names fall back to red and ten notches instead of
        // failing the tick.
        BossBar.Color color = enumOf(BossBar.Color.class, cd.bossbarColor(), BossBar.Color.RED);
        BossBar.Overlay overlay = enumOf(BossBar.Overlay.class, cd.bossbarOverlay(),
                BossBar.Overlay.NOTCHED_10);
        for (CommandSender to : audience(c)) {
            if (!(to instanceof Player player)) {
                continue;
            }
            String tag = core.messages().localeTagOf(player);
            net.kyori.adventure.text.Component name = prefixed(c, core.messages().render(player,
                    "automation.restart.bossbar", args(player, c, left)));
            // The first player of a locale creates the bar, and later players and ticks update the
            // same object. Re-showing each tick also covers players who joined since.
            BossBar bar = bars.get(tag);
            if (bar == null) {
                bar = BossBar.bossBar(name, progress, color, overlay);
                bars.put(tag, bar);
            } else {
                bar.name(name);
                bar.progress(progress);
            }
            // An effectively final copy for the lambda, since bar is reassigned above.
            BossBar shown = bar;
            core.scheduler().entity(player, () -> {
                if (player.isOnline()) {
                    player.showBossBar(shown);
                }
            });
        }
    }

    private void hideBars() {
        if (bars.isEmpty()) {
            return;
        }
        // The map is copied and cleared before hiding, so a countdown started right after builds
        // fresh bars while the old ones are being hidden.
        List<BossBar> all = new ArrayList<>(bars.values());
        bars.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            core.scheduler().entity(player, () -> {
                for (BossBar bar : all) {
                    player.hideBossBar(bar);
                }
            });
        }
    }

    /**
     * The countdown reached zero. Running ShadowGames matches can still hold an automatic
     * restart off, up to the configured wait; otherwise players are sent away and the
     * restart runs.
     */
    private void end(Countdown c, long now) {
        // Reaching zero ends in one of three ways: a hold for running matches, the end of a
        // simulation, or the real restart.
        AutomationSettings s = settings;

        // Only a real countdown of an automatic origin waits for matches, and only with the
        // setting on and a licence; command, API and simulated restarts do not wait.
        if (!c.simulated() && c.origin().automatic() && s.waitForMatches && premium()) {
            int running = games.runningMatches();
            if (running > 0) {
                // The wait starts on the first zero with matches running and is reset to 0 below
                // once the countdown ends or is cancelled.
                if (matchWaitStarted == 0) {
                    matchWaitStarted = now;
                }
                long waited = now - matchWaitStarted;
                long maxWait = s.matchMaxWait.toMillis();
                if (waited < maxWait) {
                    // The target moves in steps of at most 30 seconds, capped by the wait left.
                    // For example, with a maximum wait of 10 minutes and 9 minutes 45 seconds
                    // waited, the step is 15 seconds.
                    long step = Math.min(30_000, maxWait - waited);
                    c.moveTo(now + step, now);
                    notifyStaff("automation.restart.postponed-matches", "n", String.valueOf(running),
                            "time", spokenFor(null, Math.max(1, (maxWait - waited) / 1000)));
                    /** A postponed restart is announced to plugins again. */
                    scheduleEvent(c);
                    // The countdown stays in place, so the next zero checks the matches again.
                    return;
                }
            }
        }
        matchWaitStarted = 0;

        // The countdown is cleared before events and messages, so anything reacting sees no
        // restart pending and cannot start a second end().
        this.countdown = null;
        hideBars();
        if (announcementHolds) {
            announcement.stop();
            announcementHolds = false;
        }

        MethodResolver.Report report = method;
        // SCRIPT is the name reported when no method was resolved; execute() then takes the
        // default server restart path.
        String methodName = report == null || report.method() == null ? "SCRIPT"
                : report.method().name();
        // Fired for simulations too, with the flag set, so listeners can tell the difference.
        Bukkit.getPluginManager().callEvent(new ServerRestartEvent(reasonText(null, c),
                c.origin().name(), methodName, c.simulated()));

        if (c.simulated()) {
            // A proxy destination only applies with a licence; simulation viewers are told whether
            // players would have been moved or kicked.
            String destination = !s.proxySendTo.isBlank() && premium() ? s.proxySendTo : "";
            String key = destination.isEmpty() ? "automation.restart.simulation-end-kick"
                    : "automation.restart.simulation-end-proxy";
            for (CommandSender to : withConsole(audience(c))) {
                reply(to, key, "server", destination, "method", methodName(to));
            }
            // A simulation changes nothing permanent; the plan it may have taken over is computed
            // again.
            replan(false);
            return;
        }

        // Written before players leave, so the next start() can report who restarted and how, and
        // measure the down time from stoppedAt.
        state.lastRestart = new AutomationState.LastRestart(now, c.target(), c.origin().name(),
                c.trigger(), reasonText(null, c), methodName, c.by());
        // After-start commands are owed only with a licence and configured commands. start()
        // clears the flag again after a crash.
        state.afterStartPending = premium() && !s.afterStartCommands.isEmpty();
        state.postponedTimes = 0;
        state.postponedTarget = 0;
        // A finished restart resets postpones and skips so the next run plans fresh.
        state.skipUntil = 0;
        saveState();

        core.logger().warning("Restarting now: " + reasonText(null, c) + ". Method "
                + methodName + ".");

        /** Players are sent away or kicked before the restart runs. */
        long wait = sendPlayersAway(s);
        // The restart runs on the global scheduler after the kick delay, with the method report
        // captured now, so a reload in between does not change it.
        core.scheduler().globalLater(() -> execute(report), wait);
    }

    /**
     * Sends every player to the proxy server when one is configured and, shortly after,
     * kicks whoever is still online.
     *
     * @return the ticks to wait before running the restart itself
     */
    private long sendPlayersAway(AutomationSettings s) {
        // The proxy move only applies with a licence and a destination. Without one, players are
        // only kicked.
        boolean proxy = !s.proxySendTo.isBlank() && premium();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (proxy) {
                core.scheduler().entity(player, () -> connect(player, s.proxySendTo));
            }
        }
        // Players get 40 ticks (two seconds) to be moved by the proxy before the kicks, or one
        // tick without a proxy. The returned wait is then 60 or 21 ticks.
        long kickDelay = proxy ? 40L : 1L;
        core.scheduler().globalLater(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // The kick message is rendered in each player's language before the hop to that
                // player's scheduler.
                net.kyori.adventure.text.Component message = core.messages().render(player,
                        "automation.restart.kick");
                core.scheduler().entity(player, () -> {
                    // Players the proxy already moved are offline by now and skipped.
                    if (player.isOnline()) {
                        player.kick(message);
                    }
                });
            }
        }, kickDelay);
        /** The restart waits one more second after the kicks. */
        return kickDelay + 20L;
    }

    /** The BungeeCord plugin message that makes a connected proxy send the player away. */
    private void connect(Player player, String server) {
        // Two modified-UTF strings, the subchannel Connect followed by the target server name,
        // sent through the player on the registered BungeeCord channel.
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeUTF("Connect");
            out.writeUTF(server);
            player.sendPluginMessage(core.plugin(), "BungeeCord", bytes.toByteArray());
        } catch (Exception e) {
            core.logger().warning("Could not send " + player.getName() + " to " + server
                    + ": " + e.getMessage());
        }
    }

    /**
     * Runs the restart itself. On the panel path the answer is checked asynchronously and a
     * refusal is reported to the staff.
     */
    private void execute(MethodResolver.Report report) {
        // The panel path needs the panel method, a licence and a ready panel; otherwise the other
        // methods below run.
        MethodResolver.Method chosen = report == null ? null : report.method();
        if (chosen == MethodResolver.Method.PTERODACTYL && premium() && panel.ready()) {
            // The panel is captured now so the async request uses the settings of this moment even
            // if a reload follows.
            Panel target = panel;
            core.logger().info("Asking the Pterodactyl panel " + target.url()
                    + " to restart server " + target.server()
                    + " (key " + Integrations.Pterodactyl.mask(target.apiKey()) + ").");
            // The HTTP request runs off the server threads with a 15-second timeout; the log above
            // shows only a masked key.
            core.scheduler().async(() -> {
                Integrations.Pterodactyl.Answer answer = Integrations.Pterodactyl.restart(
                        target.url(), target.apiKey(), target.server(), Duration.ofSeconds(15));
                if (answer.accepted()) {
                    core.logger().info("The panel accepted the restart: it stops and starts "
                            + "the server itself.");
                } else {
                    /** The server stays up, so the after-start commands are not owed. */
                    state.afterStartPending = false;
                    // The cleared owed flag is saved at once, because the server is not going down
                    // to carry it.
                    saveState();
                    core.logger().severe("The panel refused the restart ("
                            + (answer.status() < 0 ? answer.error() : "HTTP " + answer.status())
                            + "): the server stays up. Check panel.yml.");
                    // The staff notice and the replan go back onto the global scheduler, because
                    // plan fields and player messages are handled there.
                    core.scheduler().global(() -> {
                        notifyStaff("automation.restart.panel-failed", "status",
                                answer.status() < 0 ? String.valueOf(answer.error())
                                        : "HTTP " + answer.status());
                        replan(false);
                    });
                }
            });
            return;
        }
        if (chosen == MethodResolver.Method.STOP) {
            // The STOP method only shuts down; starting the server again is left to whatever runs
            // it.
            Bukkit.shutdown();
            return;
        }
        /** Otherwise the server's own restart. */
        try {
            // A Throwable is caught so a server without this restart call falls back to the Spigot
            // restart.
            Bukkit.getServer().restart();
        } catch (Throwable notThere) {
            /** Falls back to the Spigot restart. */
            Bukkit.spigot().restart();
        }
    }

    /**
     * Opens an empty-server countdown once the server has been up long enough and the
     * current time lies inside the configured window. The restart then runs its normal way.
     */
    private void checkEmpty(long now) {
        // All the gates are checked first, and a countdown opens only when every one passes.
        AutomationSettings s = settings;
        if (!s.enabled || !s.restartEnabled || s.emptyAfterUptime.isZero()) {
            return;
        }
        if (method == null || !method.automaticAllowed()) {
            return;
        }
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            return;
        }
        // Uptime counts from the JVM start. For example, with empty-after-uptime of 6 hours,
        // nothing happens before six hours of process life.
        if (now - startup.toEpochMilli() < s.emptyAfterUptime.toMillis()) {
            return;
        }
        // Non-zero only after a plugin cancelled an empty-server restart.
        if (now < emptyQuietUntil) {
            return;
        }
        // The window is checked against the wall clock in the configured zone, not the system
        // zone.
        if (!s.emptyWindow.contains(ZonedDateTime.now(s.zone).toLocalTime())) {
            return;
        }
        // The countdown runs for the configured empty countdown; onJoin() cancels it when somebody
        // joins.
        Countdown fresh = new Countdown(now + s.emptyCountdown.toMillis(), Planner.Origin.EMPTY,
                "when-empty", null, Planner.Origin.EMPTY.reasonKey(), "", false);
        if (!scheduleEvent(fresh)) {
            /** Cancelled by a plugin: ten quiet minutes before asking again. */
            emptyQuietUntil = now + Duration.ofMinutes(10).toMillis();
            return;
        }
        this.countdown = fresh;
    }

    /**
     * Runs the health rules and, when one fires, opens a countdown. Only called with no
     * countdown running.
     */
    private void checkHealth(long now) {
        // Checked every HEALTH_EVERY pulses, which is about every five seconds, and only while no
        // countdown runs.
        AutomationSettings s = settings;
        if (!s.enabled || !s.restartEnabled || !s.health.enabled()) {
            return;
        }
        if (method == null || !method.automaticAllowed()) {
            return;
        }
        // Indexes 0, 1 and 2 hold TPS, milliseconds per tick and the old-generation percentage,
        // any of them NaN.
        double[] sample = sampleHealth();
        LocalDate today = LocalDate.now(s.zone);
        // The watch also gets the uptime and how many health restarts already happened today, so
        // it can apply its daily limit.
        HealthWatch.Problem problem = health.sample(now, sample[0], sample[1], sample[2],
                Duration.ofMillis(now - startup.toEpochMilli()), state.healthToday(today));
        if (problem == null) {
            return;
        }
        // The daily count rises and is saved before the event, so it counts even if a plugin
        // cancels.
        state.countHealth(today);
        saveState();
        Countdown fresh = new Countdown(now + s.healthCountdown.toMillis(), Planner.Origin.HEALTH,
                problem.name().toLowerCase(Locale.ROOT), null, problem.reasonKey(), "", false);
        if (!scheduleEvent(fresh)) {
            /** The day's health count already went up. */
            return;
        }
        // The countdown is set before staff are told, and the notice shows today's count against
        // the daily maximum.
        this.countdown = fresh;
        notifyStaff("automation.restart.health-notify",
                "reason", core.messages().string(problem.reasonKey()),
                "n", String.valueOf(state.healthToday(today)),
                "max", String.valueOf(s.health.maxPerDay()));
    }

    /** Keeps the health samples going while a countdown runs. */
    private void sampleHealthOnly(long now) {
        // The watch keeps its samples across the countdown. The uptime and count passed here are
        // placeholders, and the problem it returns is dropped.
        double[] sample = sampleHealth();
        health.sample(now, sample[0], sample[1], sample[2], Duration.ZERO, Integer.MAX_VALUE);
    }

    /**
     * One reading of the three health numbers, every absence carried as NaN so the matching
     * rule stays quiet instead of firing on a number that does not exist.
     */
    private double[] sampleHealth() {
        // NaN is kept for both tick values on Folia, or when the calls below throw.
        double tps = Double.NaN;
        double mspt = Double.NaN;
        if (core.scheduler().isFolia()) {
            if (!foliaHealthSaid) {
                foliaHealthSaid = true;
                core.logger().info("[automation] On Folia there is no single TPS: the "
                        + "tps-below and mspt-above health rules are off, memory-above-percent "
                        + "still works.");
            }
        } else {
            try {
                // Index 0 of getTPS() is the one-minute average.
                tps = Bukkit.getTPS()[0];
                mspt = Bukkit.getAverageTickTime();
            } catch (Throwable ignored) {
            }
        }
        return new double[]{tps, mspt, oldGenerationAfterGc()};
    }

    /**
     * The old-generation heap pool's usage right after a collection, as a percentage of its
     * maximum (or of the JVM maximum); NaN when it cannot be read.
     */
    static double oldGenerationAfterGc() {
        // Prefers the first heap pool whose name says old or tenured. Otherwise it uses the first
        // heap pool that supports collection thresholds, which limits the choice to pools with a
        // collection usage.
        java.lang.management.MemoryPoolMXBean best = null;
        for (java.lang.management.MemoryPoolMXBean pool
                : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() != java.lang.management.MemoryType.HEAP
                    || !pool.isCollectionUsageThresholdSupported()) {
                continue;
            }
            String name = pool.getName().toLowerCase(Locale.ROOT);
            if (name.contains("old") || name.contains("tenured")) {
                best = pool;
                break;
            }
            if (best == null) {
                best = pool;
            }
        }
        if (best == null) {
            return Double.NaN;
        }
        // Usage right after the last collection, so garbage that is not yet collected does not
        // raise the number.
        java.lang.management.MemoryUsage usage = best.getCollectionUsage();
        if (usage == null) {
            return Double.NaN;
        }
        // A pool without a defined maximum is measured against the JVM maximum. For example, 600
        // MB used of 1000 MB gives 60.0.
        long max = usage.getMax() > 0 ? usage.getMax() : Runtime.getRuntime().maxMemory();
        if (max <= 0) {
            return Double.NaN;
        }
        return usage.getUsed() * 100.0 / max;
    }

    // --- staff commands -------------------------------------------------------------------

    /**
     * What {@code /shadowcontrol restart} shows before firing: the duration and the method
     * with its green/yellow/red light.
     */
    public List<net.kyori.adventure.text.Component> confirmLines(CommandSender viewer) {
        // The confirmation text gets the restart delay, at least one second, and the method line
        // gets the light, the name and the reason.
        List<net.kyori.adventure.text.Component> lines = new ArrayList<>();
        lines.addAll(core.messages().lines(viewer, "automation.restart.confirm",
                "time", spokenFor(viewer, Math.max(1, core.restartDelaySeconds()))));
        lines.add(core.messages().render(viewer, "automation.restart.status.method",
                "light", light(viewer), "method", methodName(viewer), "why", methodWhy(viewer)));
        // A resolved report with no method gets an extra warning line before the staff member
        // confirms.
        if (method != null && method.method() == null) {
            lines.add(core.messages().render(viewer, "automation.restart.confirm-red"));
        }
        return lines;
    }

    /** Starts a restart countdown of the configured restart delay. */
    public void restartNow(CommandSender who, String reason) {
        // Delegates with the configured delay, raised to at least one second.
        restartIn(who, Duration.ofSeconds(Math.max(1, core.restartDelaySeconds())), reason);
    }

    /** As {@link #restartNow} but with a chosen duration. */
    public void restartIn(CommandSender who, Duration in, String reason) {
        // Queued on the global scheduler so the check and the assignment of countdown happen
        // together with run().
        core.scheduler().global(() -> {
            // A real countdown is never replaced; the staff member is told one is already running.
            if (countdown != null && !countdown.simulated()) {
                core.messages().send(who, "automation.restart.already");
                return;
            }
            if (countdown != null) {
                /** A simulation makes room for the real thing. */
                cancelCountdown(null, false);
            }
            long now = System.currentTimeMillis();
            String by = who == null ? "console" : who.getName();
            // A reason starting with the lang: marker is a message key. For example,
            // "lang:maintenance.reason" leaves reason null and stores the key
            // "maintenance.reason", so each viewer sees it in their own language.
            boolean keyed = reason != null && MessageService.isKey(reason);
            // Durations under one second are raised to one second, so the countdown always has a
            // future target.
            Countdown fresh = new Countdown(now + Math.max(1000, in.toMillis()), Planner.Origin.COMMAND,
                    "", keyed ? null : reason, keyed ? reason.substring("lang:".length()).trim()
                    : Planner.Origin.COMMAND.reasonKey(), by, false);
            if (!scheduleEvent(fresh)) {
                core.messages().send(who, "automation.restart.cancelled-by-plugin");
                return;
            }
            // The timer starts now if it was stopped, and the first tick runs at once so the
            // opening messages do not wait for the next pulse.
            this.countdown = fresh;
            updateTimer();
            core.messages().send(who, "automation.restart.scheduled",
                    "time", spokenFor(who, fresh.secondsLeft(now)), "when", when(who, fresh.target()));
            tickCountdown(fresh, System.currentTimeMillis());
            // The staff member who asked already got the scheduled message, so other staff are
            // told and the asker is skipped.
            notifyStaffExcept(who, "automation.restart.scheduled-by", "player", by,
                    "time", spokenFor(null, fresh.secondsLeft(now)));
        });
    }

    /**
     * The API entry: another plugin asks for a restart. Premium, and refused when no method
     * allows automatic restarts.
     *
     * @return whether the request was accepted
     */
    public boolean requestRestart(Duration in, String reason, String plugin) {
        // Checked on the caller's thread, so another plugin gets an immediate answer; true means
        // only that the request was queued.
        if (!premium()) {
            core.license().feature("restarts requested by other plugins", false);
            return false;
        }
        // A null or negative duration is refused; zero and small durations are raised to one
        // second below.
        if (method == null || !method.automaticAllowed() || in == null || in.isNegative()) {
            return false;
        }
        if (countdown != null && !countdown.simulated()) {
            return false;
        }
        long now = System.currentTimeMillis();
        String who = plugin == null || plugin.isBlank() ? "?" : plugin.trim();
        Countdown fresh = new Countdown(now + Math.max(1000, in.toMillis()), Planner.Origin.API, who,
                reason, Planner.Origin.API.reasonKey(), who, false);
        core.scheduler().global(() -> {
            // Checked again on the global scheduler, because a countdown may have started between
            // the call and this task.
            if (countdown != null && !countdown.simulated()) {
                return;
            }
            if (!scheduleEvent(fresh)) {
                return;
            }
            // A request accepted here replaces a running simulation, because only a real countdown
            // blocks it.
            this.countdown = fresh;
            updateTimer();
            notifyStaff("automation.restart.scheduled-by", "player", who,
                    "time", spokenFor(null, fresh.secondsLeft(System.currentTimeMillis())));
        });
        return true;
    }

    /**
     * Runs the whole countdown with its messages, with every real exit removed: no restart,
     * no kick, no commands run.
     */
    public void simulate(CommandSender who, Duration in) {
        core.scheduler().global(() -> {
            // Any countdown blocks a simulation, including another simulation.
            if (countdown != null) {
                core.messages().send(who, "automation.restart.already");
                return;
            }
            long now = System.currentTimeMillis();
            // The requester is stored as by so the log line in onStart() names who ran it.
            Countdown fresh = new Countdown(now + Math.max(1000, in.toMillis()), Planner.Origin.COMMAND,
                    "simulate", null, "automation.restart.reason.simulation",
                    who == null ? "console" : who.getName(), true);
            /** A simulation announces itself like the real thing; it is simulated, not invisible. */
            scheduleEvent(fresh);
            // The plugin's cancel flag is ignored for simulations, which start anyway.
            this.countdown = fresh;
            updateTimer();
            tickCountdown(fresh, System.currentTimeMillis());
        });
    }

    /** Cancels the running restart, or skips the next planned one before it starts. */
    public void cancel(CommandSender who) {
        core.scheduler().global(() -> {
            // A running countdown, real or simulated, is cancelled first and everyone watching is
            // told.
            if (countdown != null) {
                cancelCountdown(who, true);
                return;
            }
            if (planned != null) {
                /** No countdown yet: the planned occurrence is skipped. */
                long skipped = plannedMillis;
                // The skipped time is read before skipOccurrence(), because replanning moves
                // plannedMillis to the following occurrence.
                skipOccurrence();
                core.messages().send(who, "automation.restart.skipped", "when", when(who, skipped));
                return;
            }
            core.messages().send(who, "automation.restart.none");
        });
    }

    private void cancelCountdown(CommandSender who, boolean tell) {
        // The field is read once and cleared first, so later ticks see no countdown while the
        // cleanup runs.
        Countdown c = this.countdown;
        if (c == null) {
            return;
        }
        this.countdown = null;
        matchWaitStarted = 0;
        hideBars();
        if (announcementHolds) {
            announcement.stop();
            announcementHolds = false;
        }
        // Only schedule and uptime restarts write a skip. A command, API, empty or health
        // countdown is simply dropped, and cancelling it does not suppress the next planned
        // restart.
        if (c.origin() == Planner.Origin.SCHEDULE || c.origin() == Planner.Origin.UPTIME) {
            /** Only this occurrence is skipped; later ones stay planned. */
            state.skipUntil = c.target() + 1000;
            state.postponedTimes = 0;
            state.postponedTarget = 0;
            saveState();
        }
        if (tell) {
            String key = c.simulated() ? "automation.restart.simulation-cancelled"
                    : "automation.restart.cancelled";
            List<CommandSender> hear = audience(c);
            // The canceller hears the result even without permission to see a simulation; the
            // console is only told through the log.
            if (who != null && !hear.contains(who)) {
                hear.add(who);
            }
            for (CommandSender to : hear) {
                reply(to, key);
            }
            core.logger().info((c.simulated() ? "[SIMULATION] " : "") + "Restart cancelled"
                    + (who == null ? "" : " by " + who.getName()) + ".");
        }
        // The plan is rebuilt, and a skip written above takes effect right away.
        replan(false);
    }

    /** Moves the skip past the occurrence currently planned. */
    private void skipOccurrence() {
        Planner.Planned next = planned;
        if (next == null) {
            return;
        }
        // Takes the later of the possibly postponed time and the planned time. For example, a plan
        // at 04:00 postponed to 04:10 skips until 04:10:01.
        state.skipUntil = Math.max(plannedMillis, next.at().toInstant().toEpochMilli()) + 1000;
        state.postponedTimes = 0;
        state.postponedTarget = 0;
        saveState();
        replan(false);
    }

    /** Postpones the running countdown, or the next planned start, by the given amount. */
    public void delay(CommandSender who, Duration by) {
        core.scheduler().global(() -> {
            long now = System.currentTimeMillis();
            Countdown c = countdown;
            if (c != null) {
                // The countdown's own target moves, so marks already said may come again as the
                // time left grows.
                c.moveTo(c.target() + by.toMillis(), now);
                /** The moved target is announced to plugins again. */
                scheduleEvent(c);
                for (CommandSender to : audience(c)) {
                    send(to, c, "automation.restart.delayed-all", c.secondsLeft(now));
                }
                reply(who, "automation.restart.delayed", "time", spokenFor(who, by.toSeconds()));
                return;
            }
            if (planned != null) {
                // Without a countdown, only the plan moves; the early-start point in run() moves
                // with it.
                plannedMillis += by.toMillis();
                state.postponedTarget = plannedMillis;
                // At least one stored postpone is what lets replan() honour the target after a
                // reload, and it also counts against the postpone limit in beginPlanned().
                state.postponedTimes = Math.max(state.postponedTimes, 1);
                saveState();
                core.messages().send(who, "automation.restart.delayed", "time", spokenFor(who, by.toSeconds()));
                return;
            }
            core.messages().send(who, "automation.restart.none");
        });
    }

    // --- scheduled tasks -------------------------------------------------------------------

    /** Runs every task whose next start is due, then plans its next start. */
    private void runDueTasks(long now) {
        // Nothing to do when no task is planned, and then the state is not saved either.
        if (nextTask.isEmpty()) {
            return;
        }
        AutomationSettings s = settings;
        ZonedDateTime zonedNow = ZonedDateTime.now(s.zone);
        // Iterates over a copy because entries are removed or replaced inside the loop.
        for (Map.Entry<String, Long> entry : new ArrayList<>(nextTask.entrySet())) {
            if (now < entry.getValue()) {
                continue;
            }
            TaskSpec task = s.tasks.get(entry.getKey());
            // A task removed from the settings or switched off loses its planned time until the
            // next replan.
            if (task == null || !taskOn(task)) {
                nextTask.remove(entry.getKey());
                continue;
            }
            // The time it became due is recorded even when tasks are paused or conditions fail;
            // scheduleMissedTasks() relies on it after a restart.
            synchronized (state) {
                AutomationState.TaskMemory memory = state.task(task.name());
                state.tasks.put(task.name(), new AutomationState.TaskMemory(memory.lastRun(), now));
            }
            if (!state.tasksPaused && premium()) {
                // The conditions see the online count, the TPS (NaN on Folia) and the zoned time;
                // a non-null result names the failing condition, and the run is skipped.
                String failing = task.conditions().failing(Bukkit.getOnlinePlayers().size(),
                        tps(), zonedNow);
                if (failing == null) {
                    runTask(task, null, false);
                }
            }
            // The next start is computed from now, not from the old due time, so times missed
            // during a stall are not run one after another.
            ZonedDateTime next = task.next(zonedNow, startup);
            if (next == null) {
                nextTask.remove(task.name());
            } else {
                nextTask.put(task.name(), next.toInstant().toEpochMilli());
            }
        }
        // Saved after every pass that had planned tasks, whether or not one was due.
        saveState();
    }

    /** Once after startup, runs each RUN_ONCE task whose time was missed while the server was down. */
    private void scheduleMissedTasks() {
        // Runs 200 ticks, about ten seconds, after start, and is skipped entirely without a
        // licence or while tasks are paused.
        core.scheduler().globalLater(() -> {
            if (!premium() || state.tasksPaused) {
                return;
            }
            AutomationSettings s = settings;
            ZonedDateTime now = ZonedDateTime.now(s.zone);
            for (TaskSpec task : s.tasks.values()) {
                if (task.missed() != TaskSpec.Missed.RUN_ONCE || !taskOn(task)) {
                    continue;
                }
                /** Only a task that was due at least once before can have missed a time. */
                long lastDue = state.task(task.name()).lastDue();
                // A task is skipped when no last due time is stored, or when the task finds no
                // occurrence between that time and now.
                if (lastDue <= 0 || !task.missedSince(Instant.ofEpochMilli(lastDue)
                        .atZone(s.zone), now, startup)) {
                    continue;
                }
                // The missed run still has to pass the task's current conditions; it runs once,
                // not once per missed time.
                if (task.conditions().failing(Bukkit.getOnlinePlayers().size(), tps(), now)
                        == null) {
                    core.logger().info("Task " + task.name() + ": a time was missed while the "
                            + "server was down, running it once.");
                    runTask(task, null, false);
                }
            }
        }, 200L);
    }

    /**
     * Runs one task now. The event is called first and may cancel the run.
     *
     * @return whether the task actually ran
     */
    public boolean runTask(TaskSpec task, CommandSender who, boolean manual) {
        List<TaskSpec.Action> actions = task.actions();
        // A random task runs one action picked at random instead of all of them.
        if (task.random() && !actions.isEmpty()) {
            actions = List.of(actions.get(ThreadLocalRandom.current().nextInt(actions.size())));
        }
        List<String> lines = new ArrayList<>();
        for (TaskSpec.Action action : actions) {
            // The event receives each action as kind: text, for example "each-player: give
            // <player> bread", so listeners see what would run.
            lines.add(action.kind().name().toLowerCase(Locale.ROOT).replace('_', '-') + ": "
                    + action.text());
        }
        ScheduledTaskRunEvent event = new ScheduledTaskRunEvent(task.name(), lines, manual);
        Bukkit.getPluginManager().callEvent(event);
        // A cancelled run changes neither the task memory nor the state.
        if (event.isCancelled()) {
            return false;
        }
        for (TaskSpec.Action action : actions) {
            // Action kinds other than these three do nothing here.
            switch (action.kind()) {
                case CONSOLE -> dispatch(action.text());
                case EACH_PLAYER -> eachPlayer(action.text());
                case BROADCAST -> broadcast(action.text());
                default -> {
                }
            }
        }
        long now = System.currentTimeMillis();
        synchronized (state) {
            AutomationState.TaskMemory memory = state.task(task.name());
            // A manual run keeps the stored due time, so running a task by hand does not hide a
            // missed scheduled time.
            state.tasks.put(task.name(), new AutomationState.TaskMemory(now,
                    manual ? memory.lastDue() : now));
        }
        saveState();
        if (who != null) {
            core.messages().send(who, "automation.task.ran", "task", task.name());
        }
        return true;
    }

    /** The same command run for every online player, in batches of 20 one tick apart. */
    private void eachPlayer(String template) {
        // Names are collected now, so players who join after the batches are queued are not
        // included.
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        int batch = 20;
        // With 45 players, i is 0, 20 and 40, and the batches run after 1, 2 and 3 ticks.
        for (int i = 0; i < names.size(); i += batch) {
            List<String> slice = names.subList(i, Math.min(names.size(), i + batch));
            // The sublist is copied so the delayed batch holds its own list and not a view of
            // names.
            List<String> copy = List.copyOf(slice);
            core.scheduler().globalLater(() -> {
                for (String name : copy) {
                    // Both placeholder styles are replaced with the player's name.
                    dispatch(template.replace("<player>", name).replace("%player%", name));
                }
            }, 1L + i / batch);
        }
    }

    /** A message to every player in their own language and to the console. */
    private void broadcast(String text) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Resolved per player so a language key is shown in each player's own language.
            net.kyori.adventure.text.Component line = core.messages().resolve(player, text);
            core.scheduler().entity(player, () -> {
                if (player.isOnline()) {
                    player.sendMessage(line);
                }
            });
        }
        // The console gets its own resolution with no viewer.
        Bukkit.getConsoleSender().sendMessage(core.messages().resolve(null, text));
    }

    /** Runs one line through the console, but never lets a failing command break the scheduler. */
    private void dispatch(String command) {
        // One leading slash is dropped, because commands in the config may be written as typed in
        // chat.
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
        } catch (Exception e) {
            core.logger().warning("[automation] The command '" + line + "' failed: "
                    + e.getMessage());
        }
    }

    public boolean toggleTask(TaskSpec task) {
        boolean on;
        // The state lock is held so the override cannot be changed by another thread between
        // reading taskOn and writing the override.
        synchronized (state) {
            on = !taskOn(task);
            // Turning a task back to its configured value removes the override, so later config
            // edits count again.
            if (on == task.enabled()) {
                state.overrides.remove(task.name());
            } else {
                state.overrides.put(task.name(), on);
            }
        }
        saveState();
        // The replan goes onto the global scheduler, where the plan fields are managed; the toggle
        // result is returned at once.
        core.scheduler().global(() -> replan(false));
        return on;
    }

    public void pauseTasks(boolean paused) {
        synchronized (state) {
            // While paused, due tasks still get their next times in runDueTasks(); they only skip
            // running.
            state.tasksPaused = paused;
        }
        saveState();
    }

    /** Schedules the after-start commands, owed after a deliberate restart. */
    private void scheduleAfterStart() {
        AutomationSettings s = settings;
        if (!premium() || s.afterStartCommands.isEmpty()) {
            return;
        }
        // 50 milliseconds make one tick. For example, a delay of 30 seconds gives 600 ticks, and
        // anything under 50 milliseconds becomes one tick.
        long ticks = Math.max(1L, s.afterStartDelay.toMillis() / 50L);
        core.scheduler().globalLater(() -> {
            // The list is read when the task fires, so it reflects the settings of that moment.
            for (String command : settings.afterStartCommands) {
                core.logger().info("After the restart: " + command);
                dispatch(command);
            }
        }, ticks);
    }

    /**
     * The one-minute TPS average, or NaN on Folia or when the call is missing, so task conditions
     * can ignore it.
     */
    private double tps() {
        if (core.scheduler().isFolia()) {
            return Double.NaN;
        }
        try {
            return Bukkit.getTPS()[0];
        } catch (Throwable unsupported) {
            return Double.NaN;
        }
    }

    // --- setup -------------------------------------------------------------------------------

    /** Re-reads panel.yml and resolves the restart method again. */
    public MethodResolver.Report diagnose() {
        // Re-reads the panel before resolving, so the setup command sees edits to panel.yml
        // without a reload.
        this.panel = readPanel();
        resolveMethod();
        return method;
    }

    /**
     * Writes the example start loop into the server root for the OS the server runs on, and
     * returns the written file; null when it already exists or could not be written.
     */
    public java.nio.file.Path writeLoopScript(CommandSender who) {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                .contains("win");
        java.nio.file.Path target = serverRoot().resolve(StartScripts.fileName(windows));
        // An existing file is left alone and the sender is told; callers get null.
        if (Files.exists(target)) {
            core.messages().send(who, "automation.setup.exists", "file", target.getFileName()
                    .toString());
            return null;
        }
        List<String> jvm = new ArrayList<>();
        // Only heap, JVM option, stack size and system property flags without spaces are kept, so
        // the written line stays a simple list of words.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            /** Only -Xm, -XX:, -Xss and -D flags without spaces are carried over. */
            if ((arg.startsWith("-Xm") || arg.startsWith("-XX:") || arg.startsWith("-Xss")
                    || arg.startsWith("-D")) && !arg.contains(" ")) {
                jvm.add(arg);
            }
        }
        String text = StartScripts.template(windows, javaExecutable(), jvm, serverJar());
        try {
            Files.writeString(target, text);
            if (!windows) {
                // On other systems the loop is made executable so it can be started directly.
                target.toFile().setExecutable(true);
            }
            core.messages().send(who, "automation.setup.written",
                    "file", target.getFileName().toString());
            core.logger().info("Wrote " + target + " (an example start loop).");
            return target;
        } catch (IOException e) {
            core.logger().warning("Could not write " + target + ": " + e.getMessage());
            return null;
        }
    }

    private static String javaExecutable() {
        // Falls back to plain java on the PATH when java.home is unset or has no binary.
        String home = System.getProperty("java.home", "");
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
                .contains("win");
        if (home.isBlank()) {
            return "java";
        }
        Path exe = Path.of(home, "bin", windows ? "java.exe" : "java");
        return Files.exists(exe) ? exe.toString() : "java";
    }

    /** The jar to put after {@code -jar}: a relative name when the jar sits in the root. */
    private String serverJar() {
        String command = System.getProperty("sun.java.command", "");
        // The first word of the launch command. For example, "/srv/mc/paper.jar nogui" with root
        // /srv/mc gives "paper.jar".
        String first = command.isBlank() ? "" : command.split("\\s+")[0];
        if (first.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            Path jar = Path.of(first);
            Path root = serverRoot();
            if (jar.isAbsolute() && jar.startsWith(root)) {
                return root.relativize(jar).toString();
            }
            return first;
        }
        // When the server was not started from a jar, for example through a main class, the script
        // names server.jar.
        return "server.jar";
    }

    /**
     * The folder that holds the server: the parent of the plugins folder, or the working
     * directory when there is none. spigot.yml and the start loop are looked for here.
     */
    public Path serverRoot() {
        // Uses the parent of the plugins folder, or the absolute working directory when that
        // folder has no parent.
        return core.pluginsFolder().getParent() == null ? Path.of("").toAbsolutePath()
                : core.pluginsFolder().getParent();
    }

    /** The restart-script path from spigot.yml, when the server runs on Spigot and sets one. */
    private String spigotRestartScript() {
        try {
            File spigot = serverRoot().resolve("spigot.yml").toFile();
            if (!spigot.isFile()) {
                return null;
            }
            // A blank or missing value counts as unset, and an unreadable file also gives null.
            String value = YamlConfiguration.loadConfiguration(spigot)
                    .getString("settings.restart-script");
            return value == null || value.isBlank() ? null : value.trim();
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** panel.yml, extracted on first use; returns {@link Panel#NONE} when it is not usable. */
    private Panel readPanel() {
        File file = new File(core.configs().dataFolder(), PANEL_FILE);
        if (!file.exists()) {
            // The bundled template is extracted only when no file exists, so edits are never
            // overwritten.
            extractPanelTemplate(file);
        }
        if (!file.isFile()) {
            return Panel.NONE;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Missing keys read as blank and all values are trimmed, so a partial file gives a panel
        // that is not ready.
        return new Panel(yaml.getString("pterodactyl.url", "").trim(),
                yaml.getString("pterodactyl.api-key", "").trim(),
                yaml.getString("pterodactyl.server", "").trim());
    }

    private void extractPanelTemplate(File file) {
        // A jar without the resource leaves no file, and readPanel() then returns NONE.
        try (InputStream in = core.plugin().getResource(PANEL_FILE)) {
            if (in == null) {
                return;
            }
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            core.logger().warning("Could not write " + PANEL_FILE + ": " + e.getMessage());
        }
    }

    public Panel panel() {
        return panel;
    }

    // --- env vars --------------------------------------------------------------------------

    /** The probe that reads the real machine. */
    private final class RealProbe implements MethodResolver.Probe {

        /**
         * A refused environment read counts as the variable being unset.
         */
        @Override
        public String env(String name) {
            try {
                return System.getenv(name);
            } catch (SecurityException denied) {
                return null;
            }
        }

        @Override
        public boolean windows() {
            return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        }

        @Override
        public boolean exists(Path path) {
            // A null path or a refused check counts as not existing.
            try {
                return path != null && Files.exists(path);
            } catch (SecurityException denied) {
                return false;
            }
        }

        @Override
        public String read(Path path) {
            try {
                // Only regular files up to 256 KiB are read; larger files, missing files and read
                // errors give null.
                if (path == null || !Files.isRegularFile(path) || Files.size(path) > 256 * 1024) {
                    return null;
                }
                return Files.readString(path);
            } catch (Exception unreadable) {
                return null;
            }
        }

        @Override
        public String parentCommandLine() {
            try {
                // The command line of the parent process, when the platform reports one; null
                // otherwise.
                return ProcessHandle.current().parent()
                        .flatMap(parent -> parent.info().commandLine())
                        .orElse(null);
            } catch (Exception unknown) {
                return null;
            }
        }
    }

    // --- words -----------------------------------------------------------------------------

    /** A duration in at most two units, on this viewer's language. */
    public String spokenFor(CommandSender viewer, long seconds) {
        // Shows at most two units, and seconds only when there are no days or hours. For example,
        // 3725 gives 1 hour and 2 minutes, 90061 gives 1 day and 1 hour, and 0 gives 0 seconds.
        long s = Math.max(0, seconds);
        long days = s / 86_400;
        long hours = s % 86_400 / 3_600;
        long minutes = s % 3_600 / 60;
        long rest = s % 60;
        List<String> parts = new ArrayList<>(2);
        if (days > 0) {
            parts.add(unit(viewer, "day", days));
        }
        if (hours > 0 && parts.size() < 2) {
            parts.add(unit(viewer, "hour", hours));
        }
        if (minutes > 0 && parts.size() < 2) {
            parts.add(unit(viewer, "minute", minutes));
        }
        if ((rest > 0 || parts.isEmpty()) && parts.size() < 2 && days == 0 && hours == 0) {
            parts.add(unit(viewer, "second", rest));
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        // The connecting word comes from the viewer's language as well.
        return parts.get(0) + core.messages().text(viewer, "automation.time.and") + parts.get(1);
    }

    private String unit(CommandSender viewer, String unit, long n) {
        // The key is singular for exactly one, such as automation.time.hour, and plural otherwise,
        // such as automation.time.hours.
        return core.messages().text(viewer, "automation.time." + unit + (n == 1 ? "" : "s"),
                "n", String.valueOf(n));
    }

    /** A point in time in the viewer's day-time format; the planned restart when none is given. */
    public String when(CommandSender viewer, long epochMillis) {
        // Zero or a negative value means the planned restart, and "-" is shown when there is none.
        long at = epochMillis > 0 ? epochMillis : plannedMillis;
        if (at <= 0) {
            return "-";
        }
        return core.messages().formatTime(viewer, "day-time",
                Instant.ofEpochMilli(at).atZone(settings.zone));
    }

    /** The reason of a countdown, on the viewer's own language whatever the origin. */
    public String reasonText(CommandSender viewer, Countdown c) {
        // A free-text reason is shown as given. Otherwise the key is rendered in the viewer's
        // language with the trigger and the requester.
        if (c.reason() != null) {
            return c.reason();
        }
        return core.messages().text(viewer, c.reasonKey(), "trigger", c.trigger(), "plugin", c.by());
    }

    public String methodName(CommandSender viewer) {
        MethodResolver.Report report = method;
        // With no report or method, the name key none is used.
        String key = report == null || report.method() == null ? "none"
                : report.method().name().toLowerCase(Locale.ROOT);
        return core.messages().text(viewer, "automation.restart.method.name." + key);
    }

    public String methodWhy(CommandSender viewer) {
        MethodResolver.Report report = method;
        if (report == null) {
            return "";
        }
        // The reason key comes from the report, with the script's file name or "-".
        return core.messages().text(viewer, "automation.restart.method.why." + report.reasonKey(),
                "script", report.script() == null ? "-" : report.script().getFileName().toString());
    }

    /** The green/yellow/red dot, already coloured and on the viewer's language. */
    public net.kyori.adventure.text.Component light(CommandSender viewer) {
        MethodResolver.Report report = method;
        // With no report yet, the light is red.
        MethodResolver.Light l = report == null ? MethodResolver.Light.RED : report.light();
        String colour = switch (l) {
            case GREEN -> "<green>";
            case YELLOW -> "<yellow>";
            case RED -> "<red>";
        };
        // The coloured dot and the light word, with the word translated before it is inserted.
        return core.messages().parse(colour + "● <w>",
                "w", core.messages().text(viewer, "automation.restart.method.light."
                        + l.name().toLowerCase(Locale.ROOT)));
    }

    // --- little internals -------------------------------------------------------------------

    /** Sends a message key to a sender, for players on their own scheduler. */
    private void reply(CommandSender to, String key, Object... args) {
        // A null target is ignored, so callers may pass a sender that may not exist.
        if (to == null) {
            return;
        }
        if (to instanceof Player player) {
            core.scheduler().entity(player, () -> {
                if (player.isOnline()) {
                    core.messages().send(player, key, args);
                }
            });
        } else {
            core.messages().send(to, key, args);
        }
    }

    private static List<CommandSender> withConsole(List<CommandSender> audience) {
        // Returns a new list; the audience passed in is not changed.
        List<CommandSender> out = new ArrayList<>(audience);
        out.add(Bukkit.getConsoleSender());
        return out;
    }

    /** Tells the console and every online player who may see restarts. */
    private void notifyStaff(String key, Object... args) {
        notifyStaffExcept(null, key, args);
    }

    private void notifyStaffExcept(CommandSender except, String key, Object... args) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The except target is compared by identity, and only holders of the notify permission
            // are told.
            if (player == except || !player.hasPermission("shadowcontrol.restart.notify")) {
                continue;
            }
            core.scheduler().entity(player, () -> core.messages().send(player, key, args));
        }
        // The console gets the message as plain text in the default language through the plugin
        // log.
        core.logger().info(core.messages().plain(core.messages().render(null, key, args)));
    }

    /**
     * The GUI button: next restart, method, and a premium note. The last flag marks a
     * running countdown.
     */
    public ItemStack panelButton(Player viewer, MenuLayout layout) {
        List<Component> lore = new ArrayList<>();
        // The running real countdown comes first, then the plan, as in nextRestart().
        Optional<Instant> next = nextRestart();
        if (next.isPresent()) {
            lore.add(core.messages().render(viewer, "automation.gui.button.next",
                    "when", when(viewer, next.get().toEpochMilli()),
                    "time", spokenFor(viewer, Math.max(0, (next.get().toEpochMilli()
                            - System.currentTimeMillis()) / 1000))));
        } else {
            lore.add(core.messages().render(viewer, "automation.gui.button.none"));
        }
        lore.add(core.messages().render(viewer, "automation.restart.status.method",
                "light", light(viewer), "method", methodName(viewer), "why", ""));
        if (!premium()) {
            lore.add(core.messages().render(viewer, "automation.gui.premium-line"));
        }
        lore.add(Component.empty());
        lore.add(core.messages().render(viewer, "automation.gui.button.click"));
        // The last argument is true only while a real countdown runs.
        return layout.icon("automation", viewer, Material.CLOCK,
                "lang:automation.gui.button.name", lore, countdown != null && !countdown.simulated());
    }

    // --- folia and joins --------------------------------------------------------------------

    /**
     * A join cancels an empty-server restart; otherwise the player is told what is coming
     * and when.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // A quick check on the join thread avoids queueing work when no countdown exists.
        Countdown c = countdown;
        if (c == null) {
            return;
        }
        Player player = event.getPlayer();
        /** The countdown may end before this runs: read it again on the global scheduler. */
        core.scheduler().global(() -> {
            Countdown current = countdown;
            if (current == null) {
                return;
            }
            // A join ends a real empty-server countdown without telling anyone except the log.
            if (current.origin() == Planner.Origin.EMPTY && !current.simulated()) {
                cancelCountdown(null, false);
                core.logger().info("Somebody joined: the empty-server restart is cancelled.");
                return;
            }
            // Players without the simulate permission see nothing of a simulation.
            if (current.simulated() && !player.hasPermission("shadowcontrol.restart.simulate")) {
                return;
            }
            if (announcementHolds) {
                /** ShadowAnnouncement carries the countdown. */
                return;
            }
            long now = System.currentTimeMillis();
            send(player, current, "automation.restart.join", current.secondsLeft(now));
            // The bar for the player's language may not exist yet. In that case the next tick's
            // updateBars() creates and shows it.
            BossBar bar = bars.get(core.messages().localeTagOf(player));
            if (bar != null) {
                core.scheduler().entity(player, () -> player.showBossBar(bar));
            }
        });
    }

    private void saveState() {
        // The state is saved under the same lock as the task memory and override edits, so a save
        // never captures a half-made change.
        synchronized (state) {
            try {
                state.save();
            } catch (IOException e) {
                core.logger().warning("Could not write " + STATE_FILE + ": " + e.getMessage());
            }
        }
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            // Blank names fall back. Dashes become underscores and the name is upper-cased, so
            // notched-10 maps to NOTCHED_10 and unknown names fall back as well.
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
