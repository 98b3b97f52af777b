/*
 * Checks Planner.next, which picks the earliest coming restart among the schedule triggers and the
 * uptime limit and tags it with its origin and trigger text. Also checks Planner.agenda, which
 * merges restarts and task runs into one timeline. Times are fixed at noon on a Monday in Rome. A
 * skip instant shifts the result, and disabled switches or null settings remove it.
 */
package net.lorletix.control.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class PlannerTest {

    private static final ZoneId ZONE = ZoneId.of("Europe/Rome");
    private static final ZonedDateTime NOW = ZonedDateTime.of(2025, 6, 2, 12, 0, 0, 0, ZONE);

    /**
     * Starts from the defaults and replaces only the schedule and the uptime limit.
     */
    private static AutomationSettings settings(Duration maxUptime, String... schedule) {
        AutomationSettings s = AutomationSettings.defaults();
        s.schedule = java.util.Arrays.stream(schedule).map(Trigger::parse).toList();
        s.maxUptime = maxUptime;
        return s;
    }

    @Test
    void picksTheEarliestRuleWithItsOrigin() {
        Instant startup = NOW.minusHours(1).toInstant();
        // The candidates are 05:00 tomorrow, 18:30 today and 13:00 today, so the cron rule wins.
        Planner.Planned next = Planner.next(settings(Duration.ZERO, "daily 05:00", "daily 18:30", "cron 0 13 * * *"), NOW, startup, null);
        assertEquals(NOW.withHour(13), next.at());
        assertEquals(Planner.Origin.SCHEDULE, next.origin());
        assertEquals("cron 0 13 * * *", next.trigger());

        // The uptime limit wins when it comes first: 12 h after an 11:00 start is 23:00, before 05:00 tomorrow.
        next = Planner.next(settings(Duration.ofHours(12), "daily 05:00"), NOW, startup, null);
        assertEquals(NOW.withHour(23).toInstant(), next.at().toInstant());
        assertEquals(Planner.Origin.UPTIME, next.origin());
        // The trigger text names the limit in its configured form.
        assertEquals("max-uptime 12h", next.trigger());
    }

    @Test
    void anOverdueUptimeWaitsOneFullCountdown() {
        Planner.Planned next = Planner.next(settings(Duration.ofHours(1)), NOW, NOW.minusHours(5).toInstant(), null);
        // The longest default mark is 1800 s.
        assertEquals(NOW.plusSeconds(1800).toInstant(), next.at().toInstant());
    }

    @Test
    void aSkipMovesTheSearchPastTheSkippedOccurrence() {
        AutomationSettings s = settings(Duration.ZERO, "daily 13:00");
        Instant skip = NOW.withHour(13).plusSeconds(1).toInstant();
        // The skip lies just after today's 13:00, so that occurrence is passed over and tomorrow's
        // is chosen.
        assertEquals(NOW.plusDays(1).withHour(13), Planner.next(s, NOW, NOW.toInstant(), skip).at());
        // A skip already in the past changes nothing.
        assertEquals(NOW.withHour(13), Planner.next(s, NOW, NOW.toInstant(), NOW.minusDays(1).toInstant()).at());
    }

    @Test
    void nothingIsPlannedWhenSwitchedOffOrEmpty() {
        // With no schedule and no uptime limit there is nothing to plan.
        assertNull(Planner.next(settings(Duration.ZERO), NOW, NOW.toInstant(), null));
        AutomationSettings off = settings(Duration.ofHours(1), "daily 13:00");
        off.restartEnabled = false;
        assertNull(Planner.next(off, NOW, NOW.toInstant(), null));
        off.restartEnabled = true;
        off.enabled = false;
        assertNull(Planner.next(off, NOW, NOW.toInstant(), null));
        assertNull(Planner.next(null, NOW, NOW.toInstant(), null));
    }

    @Test
    void agendaListsRestartsAndTasksInOrder() {
        AutomationSettings s = settings(Duration.ZERO, "daily 13:00");
        TaskSpec task = new TaskSpec("vote", true, List.of(Trigger.parse("every 6h")), TaskSpec.Conditions.NONE,
                List.of(TaskSpec.Action.parse("say hi")), false, TaskSpec.Missed.SKIP);
        // The horizon is one day from noon, and every 6h counts from the startup at noon, giving
        // 18:00, 00:00 and 06:00 beside the 13:00 restart; tomorrow's 13:00 falls outside the day.
        List<Planner.Entry> agenda = Planner.agenda(s, List.of(task), NOW, NOW.toInstant(), null, Duration.ofDays(1), 3, 4);
        // Entries come sorted by time, whatever their kind.
        assertEquals(List.of("13:00 restart daily 13:00", "18:00 task vote", "00:00 task vote", "06:00 task vote"),
                agenda.stream().map(e -> e.at().toLocalTime() + (e.restart() ? " restart " : " task ") + e.what()).toList());
    }
}
