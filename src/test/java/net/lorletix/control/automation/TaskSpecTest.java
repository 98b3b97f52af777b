/*
 * Checks the parts of TaskSpec. Action.parse takes the action kind from an optional prefix, and
 * Conditions.failing names the first condition that blocks a run. A task's next and missedSince
 * read its triggers. All times lie around noon UTC on a Monday.
 */
package net.lorletix.control.automation;

import static net.lorletix.control.automation.TaskSpec.Action.Kind.BROADCAST;
import static net.lorletix.control.automation.TaskSpec.Action.Kind.CONSOLE;
import static net.lorletix.control.automation.TaskSpec.Action.Kind.EACH_PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TaskSpecTest {

    /** A Monday. */
    private static final ZonedDateTime NOW = ZonedDateTime.of(2025, 6, 2, 12, 0, 0, 0, ZoneOffset.UTC);

    /**
     * Builds an enabled task with no conditions or actions and with RUN_ONCE, so only its triggers
     * matter.
     */
    private static TaskSpec task(String... when) {
        return new TaskSpec("t", true, java.util.Arrays.stream(when).map(Trigger::parse).toList(), TaskSpec.Conditions.NONE,
                List.of(), false, TaskSpec.Missed.RUN_ONCE);
    }

    @Test
    void actionsTakeTheirKindFromThePrefix() {
        // Surrounding spaces and a leading slash are removed from console lines.
        assertEquals(new TaskSpec.Action(CONSOLE, "save-all"), TaskSpec.Action.parse(" /save-all "));
        assertEquals(new TaskSpec.Action(EACH_PLAYER, "give <player> bread"), TaskSpec.Action.parse("each-player: /give <player> bread"));
        // The prefix matches regardless of case, and a broadcast keeps its slash.
        assertEquals(new TaskSpec.Action(BROADCAST, "/vote today"), TaskSpec.Action.parse("Broadcast: /vote today"));
        // A colon later in the text does not count as a prefix, so the JSON stays a console
        // command.
        assertEquals(new TaskSpec.Action(CONSOLE, "tellraw @a {\"text\":\"x\"}"), TaskSpec.Action.parse("tellraw @a {\"text\":\"x\"}"));
        // A prefix with nothing after it, or a blank line, is refused.
        assertThrows(IllegalArgumentException.class, () -> TaskSpec.Action.parse("say:  "));
        assertThrows(IllegalArgumentException.class, () -> TaskSpec.Action.parse(" "));
    }

    @Test
    void conditionsReportTheFirstFailure() {
        // At least 2 and at most 10 players, a TPS of at least 18, Mondays only, and between 10:00
        // and 14:00.
        TaskSpec.Conditions c = new TaskSpec.Conditions(2, 10, 18, Set.of(DayOfWeek.MONDAY), TimeWindow.parse("10:00-14:00"));
        assertNull(c.failing(5, 19.5, NOW));
        // An unknown TPS does not block the run.
        assertNull(c.failing(5, Double.NaN, NOW));
        assertEquals("min-players", c.failing(1, 10, NOW));
        // 11 players breaks the maximum while 20 TPS passes, so max-players is named.
        assertEquals("max-players", c.failing(11, 20, NOW));
        assertEquals("min-tps", c.failing(5, 17.9, NOW));
        assertEquals("days", c.failing(5, 20, NOW.plusDays(1)));
        // The window's end is excluded, so 14:00 falls outside.
        assertEquals("between", c.failing(5, 20, NOW.withHour(14)));
        assertNull(TaskSpec.Conditions.NONE.failing(500, 1, NOW));
    }

    @Test
    void theEarliestTriggerWinsAndOnlyCalendarRunsAreMissed() {
        Instant startup = NOW.toInstant();
        assertEquals(NOW.withHour(13), task("daily 18:00", "daily 13:00").next(NOW, startup));
        assertNull(task().next(NOW, startup));
        // Today's 03:00 lies between yesterday's noon run and now, so it was missed.
        assertTrue(task("daily 03:00").missedSince(NOW.minusDays(1), NOW, startup));
        assertFalse(task("daily 03:00").missedSince(NOW.withHour(4), NOW, startup));
        // Interval triggers never count as missed.
        assertFalse(task("every 1h").missedSince(NOW.minusDays(1), NOW, startup));
        // An occurrence exactly at now is not missed yet.
        assertFalse(task("daily 12:00").missedSince(NOW.minusHours(1), NOW, startup));
        // A task never run before has missed nothing.
        assertFalse(task("daily 03:00").missedSince(null, NOW, startup));
    }
}
