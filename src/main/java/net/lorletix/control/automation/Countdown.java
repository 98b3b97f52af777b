package net.lorletix.control.automation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One restart countdown from announcement to the moment of closing, per-second.
 *
 * <p>The class decides exactly <em>once</em> which marker to announce for a given second, so
 * that repeated calls during the same second do not produce duplicate commands.</p>
 *
 * <p>Not bound to any scheduler or server: fully testable with a synthetic clock.</p>
 */
public final class Countdown {

    /** What one tick produced. */
    public record Step(long secondsLeft, boolean started, Long mark, List<String> commands, boolean finished) {
        /** Whether this tick announced a mark that is contained in the given set. */
        public boolean at(Set<Long> marks) {
            // mark is null on a tick that announces nothing, so a quiet tick never matches any
            // set.
            return mark != null && marks.contains(mark);
        }
    }

    /**
     * Changed after construction only by moveTo(); everything else reads it through secondsLeft().
     */
    private long target;

    private final Planner.Origin origin;
    private final String trigger;
    private final String reason;
    /** The translation key of the reason, when there is one. */
    private final String reasonKey;
    /** The actor to be shown. */
    private final String by;
    /** Whether this countdown is only an exercise. */
    private final boolean simulated;

    /**
     * Seconds remaining at which an announcement was already made - each instant at most once,
     * otherwise a slow tick would announce the mark twice in a row.
     */
    private final Set<Long> firedMarks = new HashSet<>();

    /** Seconds remaining whose extra commands have already been handed out. */
    private final Set<Long> firedBefore = new HashSet<>();

    private boolean started;
    private long bossFrom;

    public Countdown(long targetMillis, Planner.Origin origin, String trigger, String reason, String reasonKey,
            String by, boolean simulated) {
        this.target = targetMillis;
        this.origin = origin;
        // trigger and by are never null, which spares callers the null check. A blank reason is
        // stored as null and any other reason is trimmed.
        this.trigger = trigger == null ? "" : trigger;
        this.reason = reason == null || reason.isBlank() ? null : reason.trim();
        this.reasonKey = reasonKey;
        this.by = by == null ? "" : by;
        this.simulated = simulated;
    }

    /**
     * Count one second. Idempotent within a second: repeated calls with the same
     * {@code nowMillis} return without repeating a command.
     *
     * @param before extra commands to run once the remaining seconds reach their key
     */
    public Step tick(long nowMillis, AutomationSettings.Countdown settings, Map<Long, List<String>> before) {
        long left = secondsLeft(nowMillis);
        boolean first = !started;
        if (first) {
            started = true;
            // The boss-bar start is taken from the settings of the first tick only. Until that
            // tick bossFrom is 0.
            bossFrom = settings.bossbarFrom();
            // Marks already in the past when the countdown starts - we do not announce them.
            for (long mark : settings.marks()) if (mark > left) firedMarks.add(mark);
        }

        // Extra commands whose second has been reached.
        List<String> commands = new ArrayList<>();
        for (Map.Entry<Long, List<String>> entry : before.entrySet()) {
            // firedBefore.add returns false for a key already handed out, so each key's commands
            // run at most once. This runs before the finished check, so extras keyed at 0 still
            // run on the closing tick.
            if (left <= entry.getKey() && firedBefore.add(entry.getKey())) {
                commands.addAll(entry.getValue());
            }
        }

        if (left <= 0) {
            // The closing step carries pending extras but never a mark.
            return new Step(0, first, null, commands, true);
        }

        // The relevant marks are marks that are >= left.
        Long says = null;
        // When a slow tick crosses several marks, all of them are consumed. Only the last one
        // matched in the order of settings.marks() is returned as the mark.
        for (long mark : settings.marks()) {
            if (left <= mark && firedMarks.add(mark)) {
                says = mark;
            }
        }
        return new Step(left, first, says, commands, false);
    }

    /** Seconds to the closing - rounded up (as long as 1 ms remains, it is not 0). */
    public long secondsLeft(long nowMillis) {
        long left = target - nowMillis;
        if (left <= 0) return 0;
        // Rounds up: 1 ms left gives 1, 1000 ms gives 1, 1001 ms gives 2.
        return (left + 999) / 1000;
    }

    /**
     * Move the moment of closing and forget the marks and extras that now lie ahead again,
     * so they are announced anew against the new target.
     */
    public void moveTo(long newTarget, long nowMillis) {
        this.target = newTarget;
        long left = secondsLeft(nowMillis);
        // Only marks and extras at or below the new remaining time are forgotten, as the next tick
        // reaches them. With 300 s left after the move, marks 300, 60 and 10 are announced again,
        // while 600 stays consumed.
        firedMarks.removeIf(mark -> mark <= left);
        firedBefore.removeIf(mark -> mark <= left);
    }

    /** The progress of the boss-bar: 1.0 from the moment the bar comes up down to 0. */
    public float progress(long nowMillis) {
        // A bossFrom of 0 or less (including before the first tick) divides by 1 instead. With
        // bossFrom 60 and 30 s left the progress is 0.5, and it is clamped to 1.0 above 60 s.
        long span = bossFrom <= 0 ? 1 : bossFrom;
        return (float) Math.max(0.0, Math.min(1.0, secondsLeft(nowMillis) / (double) span));
    }

    public boolean bossbarShown(long nowMillis) {
        // Before the first tick bossFrom is 0, so the bar counts as shown only once 0 s remain.
        return secondsLeft(nowMillis) <= bossFrom;
    }

    public long target() { return target; }

    public Planner.Origin origin() { return origin; }

    public String trigger() { return trigger; }

    /** The text of the reason, or {@code null} when none was given. */
    public String reason() { return reason; }

    public String reasonKey() { return reasonKey; }

    public String by() { return by; }

    public boolean simulated() { return simulated; }

    public boolean started() { return started; }
}
