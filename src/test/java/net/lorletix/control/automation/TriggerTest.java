/*
 * Parses trigger lines with Trigger.parse and checks the next time each one yields after a given
 * moment in UTC. It covers daily and day-list lines, ranges that wrap past Sunday, cron lines, and
 * every-intervals anchored to a fixed startup. It also checks that malformed lines are refused.
 * TimeWindow must include its start, exclude its end and may run over midnight.
 */
package net.lorletix.control.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class TriggerTest {

    /**
     * Every-intervals count from this instant, 10:00 UTC.
     */
    private static final Instant STARTUP = Instant.parse("2025-06-02T10:00:00Z");

    /** 2025-06-02 is a Monday. */
    private static String next(String line, String after) {
        return Trigger.parse(line).next(ZonedDateTime.of(LocalDateTime.parse(after), ZoneOffset.UTC), STARTUP)
                .toLocalDateTime().toString();
    }

    @Test
    void dailyAndWeeklyLines() {
        assertEquals("2025-06-02T05:00", next("daily 05:00", "2025-06-02T04:00"));
        // The next time is strictly after the given one, so 05:00 itself moves to the next day.
        assertEquals("2025-06-03T05:00", next("daily 05:00", "2025-06-02T05:00"));
        // A bare hour means that hour on the dot.
        assertEquals("2025-06-03T05:00", next("daily 5", "2025-06-02T06:00"));
        assertEquals("2025-06-05T04:30", next("mon, thu 4:30", "2025-06-02T05:00"));
        assertEquals("2025-06-09T04:30", next("Monday,Thursday 04:30", "2025-06-05T05:00"));
        assertEquals("2025-06-07T04:00", next("weekends 04:00", "2025-06-02T05:00"));
        // From Friday 05:00, the next weekday run is Monday.
        assertEquals("2025-06-09T04:00", next("weekdays 04:00", "2025-06-06T05:00"));
        // A range may wrap past Sunday: fri-mon covers fri, sat, sun and mon.
        assertEquals("2025-06-06T03:00", next("fri-mon 03:00", "2025-06-03T05:00"));
        assertEquals("2025-06-09T03:00", next("fri-mon 03:00", "2025-06-08T05:00"));
        assertEquals("2025-06-02T04:00", next("cron 0 4 * * *", "2025-06-02T03:59"));
    }

    @Test
    void everyCountsFromStartup() {
        // Runs fall at 10:00, 16:00 and 22:00, so at exactly 16:00 the next is 22:00.
        assertEquals("2025-06-02T22:00", next("every 6h", "2025-06-02T16:00"));
        assertEquals("2025-06-02T16:00", next("every 6h", "2025-06-02T10:30"));
        // Before startup, the first run is still one interval after startup rather than startup
        // itself.
        assertEquals("2025-06-02T16:00", next("every 6h", "2025-06-02T09:00"));
    }

    @Test
    void badLinesAreRefused() {
        // Refused: an empty line, a time without days, hour 25, an unknown day, an empty day
        // before a comma, an interval in seconds, a non-duration and a four-field cron.
        for (String bad : new String[] {"", "05:00", "daily 25:00", "funday 05:00", ", 05:00", "every 30s", "every soon", "cron 0 4 * *"}) {
            assertThrows(IllegalArgumentException.class, () -> Trigger.parse(bad), bad);
        }
    }

    @Test
    void windowsHoldTheirStartAndRunOverMidnight() {
        TimeWindow night = TimeWindow.parse("22:00-06:00");
        assertTrue(night.contains(LocalTime.of(23, 0)) && night.contains(LocalTime.of(5, 59)) && night.contains(LocalTime.of(22, 0)));
        assertFalse(night.contains(LocalTime.of(6, 0)) || night.contains(LocalTime.of(12, 0)));
        TimeWindow day = TimeWindow.parse("2-8:00");
        assertTrue(day.contains(LocalTime.of(2, 0)));
        assertFalse(day.contains(LocalTime.of(8, 0)) || day.contains(LocalTime.of(1, 59)));
        // Equal start and end cover the whole day, and a blank window is always open.
        assertTrue(TimeWindow.parse("08:00-08:00").contains(LocalTime.of(3, 0)));
        assertTrue(TimeWindow.parse(" ").contains(LocalTime.NOON));
        assertThrows(IllegalArgumentException.class, () -> TimeWindow.parse("-08:00"));
        assertThrows(IllegalArgumentException.class, () -> TimeWindow.parse("02:00-"));
        // A missing side, or one written as 9am, is refused.
        assertThrows(IllegalArgumentException.class, () -> TimeWindow.parse("02:00-9am"));
    }
}
