/*
 * Drives Countdown through tick calls on explicit millisecond clocks and checks which mark and
 * before-commands each Step carries. Every mark and every command comes at most once, and a late
 * tick reports only the last mark crossed. moveTo re-arms marks that lie ahead again, and
 * secondsLeft and the bossbar progress follow the remaining time.
 */
package net.lorletix.control.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CountdownTest {

    /**
     * These tests rely on 1800, 300, 60, 30, 10 and 5 down to 1 being among the default marks.
     */
    private static final AutomationSettings.Countdown MARKS = AutomationSettings.defaultCountdown();
    /**
     * Commands keyed by seconds left; the 0 entry runs when the countdown finishes.
     */
    private static final Map<Long, List<String>> BEFORE = Map.of(60L, List.of("save-all"), 0L, List.of("say bye"));

    private static Countdown counting(long seconds) {
        // The target is seconds * 1000 ms after clock zero, and the reason is padded with spaces
        // so that trimming can be checked.
        return new Countdown(seconds * 1000, Planner.Origin.COMMAND, "", " test ", "k", null, false);
    }

    @Test
    void eachMarkAndEachCommandComesOnce() {
        // 90 s to go: 300 and 1800 already lie behind and are never said.
        Countdown c = counting(90);
        // The first tick only starts the countdown; no mark falls at 90 s, so nothing is said or
        // run yet.
        Countdown.Step first = c.tick(0, MARKS, BEFORE);
        assertTrue(first.started());
        assertNull(first.mark());
        assertEquals(List.of(), first.commands());

        List<Long> said = new ArrayList<>();
        List<String> ran = new ArrayList<>();
        Countdown.Step step = first;
        // Half-second steps are fine enough that each mark from 60 down to 1 is crossed on its own
        // tick.
        for (long now = 0; !step.finished(); now += 500) {
            step = c.tick(now, MARKS, BEFORE);
            if (step.mark() != null) said.add(step.mark());
            ran.addAll(step.commands());
            // started is true only on the very first tick.
            assertFalse(step.started() && now > 0);
        }
        assertEquals(List.of(60L, 30L, 10L, 5L, 4L, 3L, 2L, 1L), said);
        assertEquals(List.of("save-all", "say bye"), ran);
        // The countdown keeps its reason trimmed and an empty actor.
        assertEquals("test", c.reason());
        assertEquals("", c.by());
    }

    @Test
    void aSlowTickSaysOnlyTheLastCrossedMark() {
        Countdown c = counting(70);
        c.tick(0, MARKS, Map.of());
        // At 62 s only 8 s remain, so both 60 and 10 were crossed since the last tick; only 10 is
        // reported, and it belongs to both the chat and title lists.
        Countdown.Step late = c.tick(62_000, MARKS, Map.of());
        assertEquals(10L, late.mark());
        assertTrue(late.at(MARKS.chat()) && late.at(MARKS.title()));
        // Half a second later no new mark is crossed, so nothing repeats.
        assertNull(c.tick(62_500, MARKS, Map.of()).mark());
    }

    @Test
    void movingTheTargetRearmsTheMarksAhead() {
        Countdown c = counting(20);
        c.tick(0, MARKS, BEFORE);
        assertEquals(10L, c.tick(10_000, MARKS, BEFORE).mark());
        // The target moves to 80 s while the clock reads 10 s, leaving 70 s.
        c.moveTo(80_000, 10_000);
        assertEquals(70, c.secondsLeft(10_000));
        Countdown.Step step = c.tick(20_000, MARKS, BEFORE);
        // At 20 s, 60 s remain, so the 60 mark and its save-all come a second time.
        assertEquals(60L, step.mark());
        assertEquals(List.of("save-all"), step.commands());
        assertEquals(10L, c.tick(70_000, MARKS, BEFORE).mark());
        // Moved back to exactly 60 s: that mark and its extras lie ahead again.
        c.moveTo(130_000, 70_000);
        // 59.5 s remain, which rounds up to 60, so the mark fires again.
        step = c.tick(70_500, MARKS, BEFORE);
        assertEquals(60L, step.mark());
        assertEquals(List.of("save-all"), step.commands());
    }

    @Test
    void secondsRoundUpAndTheBarRunsFromItsStart() {
        Countdown c = counting(600);
        // A single millisecond left still counts as a full second.
        assertEquals(1, c.secondsLeft(599_999));
        assertEquals(0, c.secondsLeft(600_000));
        assertEquals(2, c.secondsLeft(598_999));
        c.tick(0, MARKS, Map.of());
        assertFalse(c.bossbarShown(0));
        assertTrue(c.bossbarShown(300_000));
        // The numbers fit a bar that appears with 300 s left and shrinks linearly: 150 s left at
        // 450 000 ms gives 0.5.
        assertEquals(1.0f, c.progress(300_000));
        assertEquals(0.5f, c.progress(450_000));
        assertEquals(0.0f, c.progress(600_000));
    }
}
