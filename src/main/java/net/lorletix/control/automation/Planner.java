package net.lorletix.control.automation;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.lorletix.control.core.util.TimeUtil;

/**
 * Pure computation of the next restart from the schedule and the uptime limit - without bukkit,
 * see {@link Trigger}.
 */
public final class Planner {

    /** What a restart is traced back to - the countdown uses it for the reason sentence. */
    public enum Origin {
        /** A scheduled rule fires. */
        SCHEDULE("automation.restart.reason.schedule"),
        /** The maximum uptime has been reached. */
        UPTIME("automation.restart.reason.uptime"),
        /** The empty-server trigger fired. */
        EMPTY("automation.restart.reason.empty"),
        /** The health trigger fired. */
        HEALTH("automation.restart.reason.health-tps"),
        /** An operator command. */
        COMMAND("automation.restart.reason.manual"),
        /** Another plugin has asked for it. */
        API("automation.restart.reason.plugin");

        /** The translation key of the default reason sentence. */
        private final String reasonKey;

        /**
         * HEALTH's default key is the TPS sentence. The specific problem's key comes from
         * HealthWatch.Problem.
         */
        Origin(String reasonKey) {
            this.reasonKey = reasonKey;
        }

        /** The translation key of the default reason sentence. */
        public String reasonKey() {
            return reasonKey;
        }

        /** Whether the origin is automatic - everything except a command. */
        public boolean automatic() {
            return this != COMMAND;
        }
    }

    /**
     * The next restart with its moment and origin.
     *
     * @param at      the moment of the restart
     * @param trigger a description of what fired
     */
    public record Planned(ZonedDateTime at, Origin origin, String trigger) {
    }

    private Planner() {
    }

    /**
     * The earliest planned restart, or {@code null} if there is none (automation or restarts
     * disabled, or no rule and no uptime limit).
     *
     * @param startup         when the process started
     * @param suppressedUntil scheduled rules are searched from this moment on when it lies ahead
     */
    public static Planned next(AutomationSettings settings, ZonedDateTime now, Instant startup, Instant suppressedUntil) {
        // A null settings object counts as disabled.
        if (settings == null || !settings.enabled || !settings.restartEnabled) {
            return null;
        }
        List<Planned> candidates = new ArrayList<>();
        ZonedDateTime searchFrom = now;
        // An active suppression shifts the start of the search. It affects both the scheduled
        // rules and the uptime limit's overdue check.
        if (suppressedUntil != null && suppressedUntil.isAfter(now.toInstant())) {
            searchFrom = suppressedUntil.atZone(now.getZone());
        }

        for (Trigger trigger : settings.schedule) {
            ZonedDateTime at = trigger.next(searchFrom, startup);
            if (at != null) {
                candidates.add(new Planned(at, Origin.SCHEDULE, trigger.text()));
            }
        }
        // A zero or negative maxUptime turns the limit off.
        if (!settings.maxUptime.isZero() && !settings.maxUptime.isNegative()) {
            ZonedDateTime at = startup.plus(settings.maxUptime).atZone(now.getZone());
            // An overdue limit is moved to one full countdown after searchFrom. With a limit of 24
            // h, 25 h of uptime and a longest countdown of 300 s, the restart lands 300 s after
            // searchFrom.
            if (!at.isAfter(searchFrom)) {
                // The limit has already passed: restart as soon as a full countdown allows.
                at = searchFrom.plusSeconds(settings.countdown.longest());
            }
            candidates.add(new Planned(at, Origin.UPTIME, "max-uptime " + format(settings.maxUptime)));
        }
        // Compared as instants, so zones cannot reorder candidates.
        return candidates.stream().min(Comparator.comparing(p -> p.at().toInstant())).orElse(null);
    }

    /**
     * The upcoming scheduled restarts and tasks within the given span. Per schedule rule or task
     * at most {@code perSource} entries, at most {@code limit} in total; the result is chronological.
     */
    public static List<Entry> agenda(AutomationSettings settings, List<TaskSpec> tasks,
                                     ZonedDateTime now, Instant startup, Instant suppressedUntil,
                                     Duration span, int perSource, int limit) {
        List<Entry> entries = new ArrayList<>();
        ZonedDateTime horizon = now.plus(span);
        // Restart rules are listed only when restarts are enabled. Tasks below are listed
        // regardless.
        if (settings != null && settings.enabled && settings.restartEnabled) {
            ZonedDateTime searchFrom = now;
            if (suppressedUntil != null && suppressedUntil.isAfter(now.toInstant())) {
                searchFrom = suppressedUntil.atZone(now.getZone());
            }
            for (Trigger trigger : settings.schedule) {
                ZonedDateTime cursor = searchFrom;
                for (int i = 0; i < perSource; i++) {
                    ZonedDateTime at = trigger.next(cursor, startup);
                    // A hit exactly at the horizon is kept. The first one beyond it ends the
                    // search for that source.
                    if (at == null || at.isAfter(horizon)) {
                        break;
                    }
                    entries.add(new Entry(at, true, trigger.text()));
                    // Each further search starts at the previous hit.
                    cursor = at;
                }
            }
        }
        // Tasks are searched from now, independent of any restart suppression.
        for (TaskSpec task : tasks) {
            ZonedDateTime cursor = now;
            for (int i = 0; i < perSource; i++) {
                ZonedDateTime at = task.next(cursor, startup);
                if (at == null || at.isAfter(horizon)) {
                    break;
                }
                entries.add(new Entry(at, false, task.name()));
                cursor = at;
            }
        }
        entries.sort(Comparator.comparing(e -> e.at().toInstant()));
        // The result is an unmodifiable copy, cut to the first limit entries after sorting.
        return entries.size() > limit ? List.copyOf(entries.subList(0, limit)) : List.copyOf(entries);
    }

    /** An entry in the schedule overview: a restart or a task, with what it is. */
    public record Entry(ZonedDateTime at, boolean restart, String what) {
    }

    /** Formats a duration compactly. */
    public static String format(Duration duration) {
        return TimeUtil.formatMillis(duration.toMillis());
    }
}
