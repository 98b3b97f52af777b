package net.lorletix.control.automation;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

/**
 * The pure decision to move a restart forward from the state of the server.
 *
 * <p>A bad tick is not enough (averaged sampling), the problem has to <em>last</em>, there is
 * a limit per day, and a server that has only been running for a short time is left alone.</p>
 */
public final class HealthWatch {

    /** How many samples go into one average. */
    public static final int WINDOW = 6;

    /** What tripped the health trigger - each threshold is its own reason. */
    public enum Problem {
        TPS("automation.restart.reason.health-tps"),
        MSPT("automation.restart.reason.health-mspt"),
        MEMORY("automation.restart.reason.health-memory");

        private final String reasonKey;

        Problem(String reasonKey) {
            this.reasonKey = reasonKey;
        }

        /** The translation key of the reason written for this threshold. */
        public String reasonKey() {
            return reasonKey;
        }
    }

    /** The limits of the trigger. A threshold of zero or less turns that clause off. */
    public record Settings(boolean enabled, double tpsBelow, double msptAbove, double memoryAbove,
            Duration lasting, Duration minUptime, int maxPerDay) {

        /** The switched-off state - used when no settings are given. */
        public static final Settings OFF = new Settings(false, 0.0, 0.0, 0.0,
                Duration.ofMinutes(5), Duration.ofHours(1), 2);
    }

    private final Settings settings;
    /** Continuous sampling - the newest is last, no more than {@link #WINDOW} of them. */
    private final Deque<double[]> samples = new ArrayDeque<>();
    /** When each problem first showed up - absent while it is not bad. */
    private final Map<Problem, Long> badSince = new EnumMap<>(Problem.class);

    public HealthWatch(Settings settings) {
        this.settings = settings == null ? Settings.OFF : settings;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * Account for the sample that has just been taken, and say whether a restart is to be
     * brought forward - and for what - on account of it.
     *
     * @param uptime how long the server has been running
     * @param today  the health restarts already carried out today
     * @return the problem that lasted long enough, or {@code null}
     */
    public Problem sample(long nowMillis, double tps, double mspt, double memory, Duration uptime, int today) {
        if (!settings.enabled()) {
            // While disabled, no samples are kept and no problem is timed.
            return null;
        }
        samples.addLast(new double[]{tps, mspt, memory});
        // Keeps only the newest WINDOW (6) samples, so each average covers at most the last 6
        // calls.
        while (samples.size() > WINDOW) {
            samples.removeFirst();
        }

        double avgTps = average(0);
        double avgMspt = average(1);
        double avgMemory = average(2);
        // TPS is bad below its threshold, MSPT and memory above theirs. A missing average
        // (only NaN samples) is not judged at all.
        judge(Problem.TPS, settings.tpsBelow() > 0 && !Double.isNaN(avgTps),
                avgTps < settings.tpsBelow(), avgTps >= settings.tpsBelow() + 1.0, nowMillis);
        // Recovery needs a margin beyond the trip point. With msptAbove 50 the clause trips above
        // 50 and clears only at 45 or less. With memoryAbove 90 it clears at 85 or less. With
        // tpsBelow 18, a TPS between 18 and 19 keeps the clock running.
        judge(Problem.MSPT, settings.msptAbove() > 0 && !Double.isNaN(avgMspt),
                avgMspt > settings.msptAbove(), avgMspt <= settings.msptAbove() * 0.9, nowMillis);
        judge(Problem.MEMORY, settings.memoryAbove() > 0 && !Double.isNaN(avgMemory),
                avgMemory > settings.memoryAbove(), avgMemory <= settings.memoryAbove() - 5.0, nowMillis);

        // The age floor first: a freshly started server is not judged yet.
        if (uptime.compareTo(settings.minUptime()) < 0) {
            // The clauses above were already judged, so a problem that began during this phase
            // keeps its start time. It can trip as soon as the uptime floor is passed.
            return null;
        }
        // Without a daily quota a broken TPS would chain restarts.
        if (settings.maxPerDay() == 0 || (settings.maxPerDay() > 0 && today >= settings.maxPerDay())) {
            // A maxPerDay of 0 turns the trigger off. A negative maxPerDay means no daily limit.
            return null;
        }
        long heldFor = settings.lasting().toMillis();
        // Checked in the order TPS, MSPT, MEMORY, which decides what is reported when several
        // problems qualify at once.
        for (Problem problem : Problem.values()) {
            Long since = badSince.get(problem);
            // lasting of 5 minutes means 300000 ms between the first bad sample and the trip.
            if (since != null && nowMillis - since >= heldFor) {
                // One restart per trip: the other problems start counting afresh.
                badSince.clear();
                return problem;
            }
        }
        return null;
    }

    private void judge(Problem problem, boolean present, boolean bad, boolean recovered, long now) {
        if (!present) {
            // A clause turned off, or with only NaN samples, drops any running clock for that
            // problem.
            badSince.remove(problem);
            return;
        }
        if (bad) {
            // The clock starts at the first bad sample; leaving the problem takes a margin
            // that entering it did not (hysteresis).
            badSince.putIfAbsent(problem, now);
        } else if (recovered) {
            badSince.remove(problem);
        }
    }

    private double average(int metric) {
        double sum = 0;
        int taken = 0;
        for (double[] sample : samples) {
            if (Double.isNaN(sample[metric])) {
                continue;
            }
            sum += sample[metric];
            taken++;
        }
        // NaN when every sample in the window was NaN for this value. Callers then skip the
        // clause.
        return taken == 0 ? Double.NaN : sum / taken;
    }

    /** Whether any problem is currently being timed. */
    public boolean troubled() {
        return !badSince.isEmpty();
    }

    /** Forget all samples and all running problems. */
    public void reset() {
        samples.clear();
        badSince.clear();
    }
}
