/*
 * Feeds HealthWatch samples at explicit times and checks when sample returns a Problem. A reading
 * must stay past its threshold for 10 s before firing, and firing resets that clock. Recovery
 * needs a margin on an averaged value. Young servers, a spent daily allowance, a limit of 0, NaN
 * readings and null settings all keep it quiet.
 */
package net.lorletix.control.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class HealthWatchTest {

    private static final Duration UP = Duration.ofHours(2);
    private static final double NAN = Double.NaN;

    private static HealthWatch watch(int maxPerDay) {
        // TPS below 15 and memory above 90 count as problems here, and 10 s is the time a problem
        // must last; the uptime floor is one that 10 minutes does not reach and 2 hours does, and
        // the last argument is the daily limit.
        return new HealthWatch(new HealthWatch.Settings(true, 15, 100, 90, Duration.ofSeconds(10), Duration.ofHours(1), maxPerDay));
    }

    @Test
    void aProblemMustLastBeforeItFires() {
        HealthWatch w = watch(2);
        // The sample arguments are the clock in ms, TPS, a second reading, memory, uptime and how
        // many times it has already fired today.
        assertNull(w.sample(0, 5, 20, 50, UP, 0));
        assertNull(w.sample(5_000, 5, 20, 50, UP, 0));
        // Exactly 10 s after the problem first showed, it fires.
        assertEquals(HealthWatch.Problem.TPS, w.sample(10_000, 5, 20, 50, UP, 0));
        // Fired once: the clock starts afresh.
        assertNull(w.sample(11_000, 5, 20, 50, UP, 0));

        HealthWatch memory = watch(2);
        memory.sample(0, NAN, NAN, 95, UP, 0);
        // Memory at 95 passes 90 and fires on its own while TPS is NaN.
        assertEquals(HealthWatch.Problem.MEMORY, memory.sample(10_000, NAN, NAN, 95, UP, 0));
    }

    @Test
    void recoveryNeedsAMarginAndTheAverageCounts() {
        HealthWatch w = watch(2);
        w.sample(0, 14, NAN, NAN, UP, 0);
        // 15.5 averages 14.75 with the first sample, and even alone it would be inside the margin.
        w.sample(1_000, 15.5, NAN, NAN, UP, 0);
        // TPS never recovered, so the clock kept running from 0 and fires at 10 s.
        assertEquals(HealthWatch.Problem.TPS, w.sample(10_000, 15.5, NAN, NAN, UP, 0));

        HealthWatch healed = watch(2);
        for (int i = 0; i < 6; i++) healed.sample(i * 1_000L, 20, 20, 20, UP, 0);
        healed.sample(6_000, 0, 20, 20, UP, 0); // one bad tick among good ones: average 16.7
        assertNull(healed.sample(20_000, 20, 20, 20, UP, 0));
    }

    @Test
    void youngServersDailyLimitsAndMissingNumbersStayQuiet() {
        HealthWatch young = watch(2);
        assertNull(young.sample(0, 5, NAN, NAN, Duration.ofMinutes(10), 0));
        assertNull(young.sample(10_000, 5, NAN, NAN, Duration.ofMinutes(10), 0));
        // The problem started while young and fires once the uptime floor is passed.
        assertEquals(HealthWatch.Problem.TPS, young.sample(11_000, 5, NAN, NAN, UP, 0));

        HealthWatch limited = watch(2);
        limited.sample(0, 5, NAN, NAN, UP, 2);
        // It has fired twice today against a limit of 2, so nothing more fires.
        assertNull(limited.sample(10_000, 5, NAN, NAN, UP, 2));
        HealthWatch off = watch(0);
        off.sample(0, 5, NAN, NAN, UP, 0);
        // A limit of 0 never fires, while -1 sets no limit, even at 99.
        assertNull(off.sample(10_000, 5, NAN, NAN, UP, 0));
        HealthWatch unlimited = watch(-1);
        unlimited.sample(0, 5, NAN, NAN, UP, 0);
        assertEquals(HealthWatch.Problem.TPS, unlimited.sample(10_000, 5, NAN, NAN, UP, 99));

        HealthWatch folia = watch(2);
        folia.sample(0, NAN, NAN, 50, UP, 0);
        // NaN TPS is skipped, and memory at 50 stays below 90.
        assertNull(folia.sample(60_000, NAN, NAN, 50, UP, 0));
        HealthWatch disabled = new HealthWatch(null);
        disabled.sample(0, 1, 1000, 100, UP, 0);
        // Null settings switch the watch off, even with TPS at 1 and memory at 100.
        assertNull(disabled.sample(60_000, 1, 1000, 100, UP, 0));
    }
}
