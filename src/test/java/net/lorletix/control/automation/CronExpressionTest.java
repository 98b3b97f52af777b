package net.lorletix.control.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class CronExpressionTest {

    private static final ZoneId ROME = ZoneId.of("Europe/Rome");

    private static ZonedDateTime at(String local) {
        return ZonedDateTime.of(java.time.LocalDateTime.parse(local), ROME);
    }

    private static String next(String cron, String after) {
        ZonedDateTime next = CronExpression.parse(cron).next(at(after));
        return next == null ? null : next.toLocalDateTime().toString();
    }

    @Test
    void nextIsStrictlyAfterAtSecondZero() {
        assertEquals("2025-06-02T10:30", next("*/30 * * * *", "2025-06-02T10:00"));
        assertEquals("2025-06-02T11:00", next("*/30 * * * *", "2025-06-02T10:30"));
        assertEquals("2025-06-02T10:30", next("*/30 * * * *", "2025-06-02T10:29:30"));
        assertEquals("2025-06-03T04:00", next("0 4 * * *", "2025-06-02T04:00"));
        // 5/15 runs from 5 to the end of the field; a list and a range.
        assertEquals("2025-06-02T10:50", next("5/15 * * * *", "2025-06-02T10:36"));
        assertEquals("2025-06-02T12:15", next("15 9-11,12 * * *", "2025-06-02T11:20"));
        // Month rolls over to the next year.
        assertEquals("2026-01-01T00:00", next("0 0 1 1 *", "2025-06-02T10:00"));
    }

    @Test
    void dayFieldsFollowUnixCron() {
        // Both restricted: either day counts. 2025-06-06 is a Friday, before the 13th.
        assertEquals("2025-06-06T04:00", next("0 4 13 * 5", "2025-06-02T10:00"));
        // Day of week 0 is Sunday (2025-06-08).
        assertEquals("2025-06-08T04:00", next("0 4 * * 0", "2025-06-02T10:00"));
        // One starting with *: only the other decides, both must hold (Sunday the 1st: 2025-06-01, then 2026-02-01).
        assertEquals("2026-02-01T04:00", next("0 4 1 * */7", "2025-06-02T10:00"));
        // 29 February is found years ahead; 30 February never exists.
        assertEquals("2028-02-29T00:00", next("0 0 29 2 *", "2025-06-02T10:00"));
        assertNull(next("0 0 30 2 *", "2025-06-02T10:00"));
    }

    @Test
    void clockChangesMoveOrFireOnce() {
        // 02:30 does not exist on 2025-03-30 in Rome: moved forward by the gap.
        assertEquals("2025-03-30T03:30", next("30 2 * * *", "2025-03-30T01:00"));
        // 02:30 happens twice on 2025-10-26: after its first pass the next is the following day.
        ZonedDateTime first = CronExpression.parse("30 2 * * *").next(at("2025-10-26T01:00"));
        assertEquals("2025-10-26T02:30+02:00", first.toOffsetDateTime().toString());
        assertEquals("2025-10-27T02:30", CronExpression.parse("30 2 * * *").next(first).toLocalDateTime().toString());
    }

    @Test
    void badFieldsAreRefusedWithTheirField() {
        assertTrue(refused("0 4 * *").contains("five fields"));
        assertTrue(refused("61 * * * *").contains("minute (0-59)"));
        assertTrue(refused("0 24 * * *").contains("hour (0-23)"));
        assertTrue(refused("0 4 0 * *").contains("day of month (1-31)"));
        assertTrue(refused("0 4 * 13 *").contains("month (1-12)"));
        assertTrue(refused("0 4 * * 7").contains("day of week"));
        assertTrue(refused("*/0 * * * *").contains("step of 0"));
        assertTrue(refused("30-10 * * * *").contains("not a valid minute"));
        assertTrue(refused("-1 * * * *").contains("minute"));
        assertTrue(refused("0 4 * * mon").contains("not a number for the day of week"));
        assertTrue(refused("1,,2 * * * *").contains("not a number for the minute"));
    }

    private static String refused(String cron) {
        return assertThrows(IllegalArgumentException.class, () -> CronExpression.parse(cron)).getMessage();
    }
}
