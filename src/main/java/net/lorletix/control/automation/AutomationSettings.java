/*
 * Turns the automation config section into plain public fields, starting from built-in defaults
 * and replacing only the values that are present. The public static read method fills the zone,
 * then delegates the restart and tasks subsections to private readers. Those readers share the
 * duration, window, seconds and problem helpers. A value that fails to parse is replaced by its
 * fallback and appended to the problems list. After reading, anythingAutomatic tells callers
 * whether any restart trigger or task trigger is actually configured.
 */
package net.lorletix.control.automation;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.lorletix.control.core.util.TimeUtil;

import org.bukkit.configuration.ConfigurationSection;

/**
 * automation.yml turned into something the code can use.
 *
 * <p>Every value is validated here: one that does not parse keeps its default
 * and is recorded in {@link #problems()}.
 */
public final class AutomationSettings {

    /**
     * Countdown timings are whole seconds before the restart; marks is kept in descending order,
     * which longest depends on.
     */
    public record Countdown(
            List<Long> marks,
            Set<Long> chat,
            Set<Long> title,
            Set<Long> actionbar,
            long bossbarFrom,
            String bossbarColor,
            String bossbarOverlay,
            String sound,
            float volume,
            float pitch,
            Set<Long> soundAt,
            String announcement) {

        /** The longest countdown mark in seconds, or 60 when there are none. */
        public long longest() {
            // Relies on marks being sorted from largest to smallest, so the first entry is the
            // longest; with the default marks this gives 1800.
            return marks.isEmpty() ? 60L : marks.get(0);
        }
    }

    // --- master switch -------------------------------------------------------
    public boolean enabled = true;

    /**
     * When timezone is "system", blank or missing, the server's zone is used; a zone that fails to
     * parse also falls back to it.
     */
    public ZoneId zone = ZoneId.systemDefault();
    /**
     * Stays true after a failed zone parse too, because only a successful ZoneId.of sets it to
     * false.
     */
    public boolean zoneFromSystem = true;

    // --- restart.* -----------------------------------------------------------
    public boolean restartEnabled = true;
    /**
     * An unrecognised method name is reported and replaced by AUTO.
     */
    public MethodResolver.Method method = MethodResolver.Method.AUTO;
    public List<Trigger> schedule = List.of();
    /**
     * A zero duration here and in emptyAfterUptime counts as not configured in anythingAutomatic.
     */
    public Duration maxUptime = Duration.ZERO;
    public Duration emptyAfterUptime = Duration.ZERO;
    public TimeWindow emptyWindow = TimeWindow.ALWAYS;
    public Duration emptyCountdown = Duration.ofSeconds(30);
    /**
     * Stays OFF, with healthCountdown at its default, unless a restart.health section exists.
     */
    public HealthWatch.Settings health = HealthWatch.Settings.OFF;
    public Duration healthCountdown = Duration.ofMinutes(5);

    /**
     * Negative config values are clamped to 0 when read.
     */
    public int postponeAbovePlayers = 0;
    /**
     * A zero value read from config is replaced by 15 minutes.
     */
    public Duration postponeBy = Duration.ofMinutes(15);
    public int postponeMaxTimes = 2;

    public boolean waitForMatches = true;
    public Duration matchMaxWait = Duration.ofMinutes(10);

    public Countdown countdown = defaultCountdown();
    /**
     * Keys are seconds before the restart; this default only survives when there is no restart
     * section at all, because readRestart sets an empty map when restart.before is absent.
     */
    public Map<Long, List<String>> before = Map.of(60L, List.of("save-all"));

    /**
     * Read trimmed, with an empty string when the key is missing.
     */
    public String proxySendTo = "";
    public Duration afterStartDelay = Duration.ofSeconds(30);
    public List<String> afterStartCommands = List.of();

    // --- tasks ---------------------------------------------------------------
    public Map<String, TaskSpec> tasks = Map.of();

    /** Values that were there but did not parse, one line each. */
    private final List<String> problems = new ArrayList<>();

    /**
     * Read-only view of the live list, so problems added later also appear through it.
     */
    public List<String> problems() {
        return Collections.unmodifiableList(problems);
    }

    /** The default settings, with no restart schedule. */
    public static AutomationSettings defaults() {
        // A fresh instance already holds every field default; the schedule is set to an empty
        // list.
        AutomationSettings s = new AutomationSettings();
        s.schedule = List.of();
        return s;
    }

    /**
     * A null root returns pure defaults; otherwise each missing subsection leaves its fields at
     * their defaults.
     */
    public static AutomationSettings read(ConfigurationSection root) {
        AutomationSettings s = new AutomationSettings();
        if (root == null) return s;

        s.enabled = root.getBoolean("enabled", true);

        String tz = root.getString("timezone", "system");
        if (tz == null || tz.isBlank() || tz.equalsIgnoreCase("system")) {
            s.zone = ZoneId.systemDefault();
            s.zoneFromSystem = true;
        } else {
            try {
                // Trims before parsing; any exception from ZoneId.of is caught and reported.
                s.zone = ZoneId.of(tz.trim());
                s.zoneFromSystem = false;
            } catch (Exception e) {
                s.problem("timezone", tz, "\"system\" or a zone such as Europe/Rome");
                s.zone = ZoneId.systemDefault();
            }
        }

        // restart and tasks are read after the zone, each only when present as a section.
        ConfigurationSection restart = root.getConfigurationSection("restart");
        if (restart != null) s.readRestart(restart);

        ConfigurationSection tasks = root.getConfigurationSection("tasks");
        if (tasks != null) s.readTasks(tasks);
        return s;
    }

    private void readRestart(ConfigurationSection r) {
        this.restartEnabled = r.getBoolean("enabled", true);

        // MethodResolver.method returns null for a name it does not accept; the problem line
        // quotes the raw value.
        MethodResolver.Method m = MethodResolver.method(r.getString("method", "AUTO"));
        if (m == null) {
            problem("restart.method", r.getString("method"), "AUTO, SCRIPT, STOP or PTERODACTYL");
            m = MethodResolver.Method.AUTO;
        }
        this.method = m;

        List<Trigger> lines = new ArrayList<>();
        // Each schedule line is parsed on its own, so one bad line is reported and dropped while
        // the others are kept.
        for (String line : r.getStringList("schedule")) {
            try {
                lines.add(Trigger.parse(line));
            } catch (IllegalArgumentException e) {
                problems.add("automation.yml -> restart.schedule: " + e.getMessage());
            }
        }
        this.schedule = List.copyOf(lines);

        this.maxUptime = duration(r, "max-uptime", Duration.ZERO);
        // Nested paths are passed whole; the two-argument duration helper prefixes "restart." only
        // for the problem message.
        this.emptyAfterUptime = duration(r, "when-empty.after-uptime", Duration.ZERO);
        this.emptyWindow = window(r, "when-empty.window");
        this.emptyCountdown = duration(r, "when-empty.countdown", Duration.ofSeconds(30));

        ConfigurationSection h = r.getConfigurationSection("health");
        if (h != null) {
            // The health durations pass their full display path because h is already the nested
            // restart.health section.
            this.health = new HealthWatch.Settings(
                    h.getBoolean("enabled", false),
                    h.getDouble("tps-below", 15.0),
                    h.getDouble("mspt-above", 0.0),
                    h.getDouble("memory-above-percent", 90.0),
                    duration(h, "for", Duration.ofMinutes(5), "restart.health.for"),
                    duration(h, "min-uptime", Duration.ofHours(1), "restart.health.min-uptime"),
                    h.getInt("max-per-day", 2));
            this.healthCountdown = duration(h, "countdown", Duration.ofMinutes(5), "restart.health.countdown");
        }

        this.postponeAbovePlayers = Math.max(0, r.getInt("postpone.if-players-above", 0));
        this.postponeBy = duration(r, "postpone.by", Duration.ofMinutes(15));
        // Catches an explicit zero such as "0s", which parses fine but would postpone by nothing.
        if (this.postponeBy.isZero()) this.postponeBy = Duration.ofMinutes(15);
        this.postponeMaxTimes = Math.max(0, r.getInt("postpone.max-times", 2));

        this.waitForMatches = r.getBoolean("postpone.wait-for-matches", true);
        this.matchMaxWait = duration(r, "postpone.max-wait", Duration.ofMinutes(10));

        ConfigurationSection c = r.getConfigurationSection("countdown");
        if (c != null) this.countdown = readCountdown(c);

        ConfigurationSection b = r.getConfigurationSection("before");
        if (b != null) {
            Map<Long, List<String>> map = new LinkedHashMap<>();
            // Each key is a duration turned into seconds, e.g. "1m" becomes 60; "1m" and "60s"
            // collide on 60, and the later key replaces the earlier one.
            for (String key : b.getKeys(false)) {
                Duration at = TimeUtil.parse(key);
                if (at == null) {
                    problem("restart.before." + key, key, "a duration such as 1m or 30s");
                    continue;
                }
                List<String> commands = new ArrayList<>();
                for (String command : b.getStringList(key)) {
                    if (command == null || command.isBlank()) continue;
                    // Blank commands are skipped and a leading slash is dropped, so " /save-all "
                    // is stored as "save-all".
                    commands.add(command.trim().startsWith("/") ? command.trim().substring(1) : command.trim());
                }
                // A key whose commands are all blank is left out entirely.
                if (!commands.isEmpty()) map.put(at.toSeconds(), List.copyOf(commands));
            }
            // Map.copyOf gives an immutable map whose iteration order is not the config order.
            this.before = Map.copyOf(map);
        } else {
            this.before = Map.of();
        }

        this.proxySendTo = r.getString("proxy-send-to", "").trim();
        this.afterStartDelay = duration(r, "after-start.delay", Duration.ofSeconds(30));
        List<String> after = new ArrayList<>();
        for (String command : r.getStringList("after-start.commands")) {
            if (command == null || command.isBlank()) continue;
            after.add(command.trim().startsWith("/") ? command.trim().substring(1) : command.trim());
        }
        this.afterStartCommands = List.copyOf(after);
    }

    private Countdown readCountdown(ConfigurationSection c) {
        // The reversed TreeSet removes duplicate seconds and keeps marks largest-first for
        // longest.
        TreeSet<Long> marks = new TreeSet<>(Collections.reverseOrder());
        marks.addAll(seconds(c, "marks"));

        Set<Long> chat = seconds(c, "chat");
        Set<Long> title = seconds(c, "title");
        Set<Long> actionbar = seconds(c, "actionbar");
        Set<Long> soundAt = seconds(c, "sound.at");

        // Every moment that shows or plays something is also a mark.
        marks.addAll(chat);
        // Merging the display sets means a chat-only moment such as 45s still becomes a mark.
        marks.addAll(title);
        marks.addAll(actionbar);
        marks.addAll(soundAt);

        long bossFrom = duration(c, "bossbar.from", Duration.ofMinutes(5), "restart.countdown.bossbar.from").toSeconds();

        // Upper-cased before checking, so "always" is accepted; a rejected value is reported in
        // upper-case form.
        String announcement = c.getString("use-shadowannouncement", "AUTO").trim().toUpperCase(Locale.ROOT);
        if (!Set.of("AUTO", "ALWAYS", "NEVER").contains(announcement)) {
            problem("restart.countdown.use-shadowannouncement", announcement, "AUTO, ALWAYS or NEVER");
            announcement = "AUTO";
        }

        // List.copyOf keeps the TreeSet's descending order.
        return new Countdown(
                List.copyOf(marks),
                chat,
                title,
                actionbar,
                bossFrom,
                c.getString("bossbar.color", "RED"),
                c.getString("bossbar.overlay", "NOTCHED_10"),
                c.getString("sound.name", "BLOCK_NOTE_BLOCK_PLING"),
                (float) c.getDouble("sound.volume", 1.0),
                (float) c.getDouble("sound.pitch", 1.0),
                soundAt,
                announcement);
    }

    /**
     * Marks are written largest-first to satisfy longest; every chat, title, actionbar and sound
     * moment is also listed in marks, matching what readCountdown enforces for read settings.
     */
    static Countdown defaultCountdown() {
        List<Long> marks = List.of(1800L, 900L, 600L, 300L, 60L, 30L, 10L, 5L, 4L, 3L, 2L, 1L);
        return new Countdown(
                marks,
                Set.of(1800L, 900L, 600L, 300L, 60L, 30L, 10L),
                Set.of(60L, 10L, 5L, 4L, 3L, 2L, 1L),
                Set.of(30L, 10L, 5L, 4L, 3L, 2L, 1L),
                300,
                "RED",
                "NOTCHED_10",
                "BLOCK_NOTE_BLOCK_PLING",
                1.0f,
                1.0f,
                Set.of(60L, 10L, 3L, 2L, 1L),
                "AUTO");
    }

    /**
     * Each child key is one task, and non-section entries are skipped silently. Bad triggers or
     * actions are dropped one by one with a problem line each.
     */
    private void readTasks(ConfigurationSection tasksRoot) {
        Map<String, TaskSpec> map = new LinkedHashMap<>();
        for (String name : tasksRoot.getKeys(false)) {
            ConfigurationSection t = tasksRoot.getConfigurationSection(name);
            if (t == null) continue;
            String where = "tasks." + name;

            List<Trigger> triggers = new ArrayList<>();
            for (String line : t.getStringList("when")) {
                try {
                    triggers.add(Trigger.parse(line));
                } catch (IllegalArgumentException e) {
                    problems.add("automation.yml -> " + where + ".when: " + e.getMessage());
                }
            }

            List<TaskSpec.Action> actions = new ArrayList<>();
            for (String line : t.getStringList("run")) {
                try {
                    actions.add(TaskSpec.Action.parse(line));
                } catch (IllegalArgumentException e) {
                    problems.add("automation.yml -> " + where + ".run: " + e.getMessage());
                }
            }
            // A task with no valid action is not stored at all; a task with actions but no
            // triggers is stored, though anythingAutomatic ignores it.
            if (actions.isEmpty()) {
                problems.add("automation.yml -> " + where + ": nothing to run, the task is ignored");
                continue;
            }

            TaskSpec.Conditions conditions = TaskSpec.Conditions.NONE;
            ConfigurationSection cond = t.getConfigurationSection("conditions");
            if (cond != null) {
                Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
                for (String day : cond.getStringList("days")) {
                    try {
                        // Days are trimmed and lower-cased; Trigger.day receives the config path,
                        // which it can use in its error message.
                        days.add(Trigger.day(day.trim().toLowerCase(Locale.ROOT), where + ".conditions.days"));
                    } catch (IllegalArgumentException e) {
                        problems.add("automation.yml -> " + where + ".conditions.days: " + e.getMessage());
                    }
                }
                TimeWindow window = TimeWindow.ALWAYS;
                try {
                    // A missing between key is passed to TimeWindow.parse as an empty string, the
                    // same way the window helper handles a missing key.
                    window = TimeWindow.parse(cond.getString("between", ""));
                } catch (IllegalArgumentException e) {
                    problems.add("automation.yml -> " + where + ".conditions.between: " + e.getMessage());
                }
                // min-players is clamped at 0; max-players and min-tps are taken as written, with
                // defaults of -1 and 0.0.
                conditions = new TaskSpec.Conditions(
                        Math.max(0, cond.getInt("min-players", 0)),
                        cond.getInt("max-players", -1),
                        cond.getDouble("min-tps", 0.0),
                        Set.copyOf(days),
                        window);
            }

            TaskSpec.Missed missed;
            try {
                // Trimmed, upper-cased and with dashes turned into underscores, so "run-once"
                // matches RUN_ONCE; an unknown name makes valueOf throw and falls back to SKIP.
                missed = TaskSpec.Missed.valueOf(t.getString("missed", "SKIP").trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            } catch (IllegalArgumentException e) {
                problem(where + ".missed", t.getString("missed"), "SKIP or RUN_ONCE");
                missed = TaskSpec.Missed.SKIP;
            }

            map.put(name, new TaskSpec(
                    name,
                    t.getBoolean("enabled", true),
                    List.copyOf(triggers),
                    conditions,
                    List.copyOf(actions),
                    t.getBoolean("random", false),
                    missed));
        }
        // The LinkedHashMap keeps tasks in config order behind a read-only wrapper.
        this.tasks = Collections.unmodifiableMap(map);
    }

    private Duration duration(ConfigurationSection section, String path, Duration fallback) {
        return duration(section, path, fallback, "restart." + path);
    }

    /**
     * Reads the raw object, so a number such as 30 written without a unit is turned into the
     * string "30" and given to TimeUtil.parse. A missing key returns the fallback silently; a key
     * that fails to parse is reported under the shown path and also returns the fallback.
     */
    private Duration duration(ConfigurationSection section, String path, Duration fallback, String shown) {
        Object raw = section.get(path);
        if (raw == null) return fallback;
        Duration parsed = TimeUtil.parse(String.valueOf(raw));
        if (parsed == null) {
            problem(shown, raw, "a duration such as 30s, 5m, 2h, 1d");
            return fallback;
        }
        return parsed;
    }

    private TimeWindow window(ConfigurationSection section, String path) {
        try {
            return TimeWindow.parse(section.getString(path, ""));
        } catch (IllegalArgumentException e) {
            problems.add("automation.yml -> restart." + path + ": " + e.getMessage());
            return TimeWindow.ALWAYS;
        }
    }

    /**
     * Zero-length durations are rejected along with unparsable ones; the reversed TreeSet merges
     * duplicates, so "1m" and "60s" give a single 60.
     */
    private Set<Long> seconds(ConfigurationSection section, String path) {
        Set<Long> out = new TreeSet<>(Collections.reverseOrder());
        for (String value : section.getStringList(path)) {
            Duration parsed = TimeUtil.parse(value);
            if (parsed == null || parsed.isZero()) {
                problem("restart.countdown." + path, value, "a duration such as 30s or 5m");
                continue;
            }
            out.add(parsed.toSeconds());
        }
        return out;
    }

    /**
     * Produces lines such as: automation.yml -> restart.postpone.by = soon  (expected: a duration
     * such as 30s, 5m, 2h, 1d).
     */
    private void problem(String path, Object found, String expected) {
        problems.add("automation.yml -> " + path + " = " + found + "  (expected: " + expected + ")");
    }

    // --- what is worth starting at all ---------------------------------------

    /** True when a restart trigger or an enabled task with triggers is configured. */
    public boolean anythingAutomatic() {
        // The master switch overrides everything below it.
        if (!enabled) return false;
        // Only the schedule, max uptime, empty-server uptime and health count; window,
        // postponement and countdown settings alone start nothing.
        boolean restarts = restartEnabled
                && (!schedule.isEmpty()
                || !maxUptime.isZero()
                || !emptyAfterUptime.isZero()
                || health.enabled());
        boolean anyTask = false;
        // Tasks count even when restartEnabled is false, but only those that are enabled and have
        // at least one trigger.
        for (TaskSpec task : tasks.values()) {
            if (task.enabled() && !task.triggers().isEmpty()) anyTask = true;
        }
        return restarts || anyTask;
    }
}
