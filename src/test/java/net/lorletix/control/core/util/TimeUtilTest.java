/*
 * Checks TimeUtil.parse, which turns unit text such as 1h30m into a Duration and gives null for
 * anything it can't read. Also checks formatMillis, which writes milliseconds in the largest
 * units.
 */
package net.lorletix.control.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void parseReadsUnitsAndRefusesTheRest() {
        assertEquals(Duration.ofSeconds(30), TimeUtil.parse("30s"));
        // Surrounding spaces and upper-case units are accepted, and 1 h + 30 m = 90 minutes.
        assertEquals(Duration.ofMinutes(90), TimeUtil.parse(" 1H30m "));
        assertEquals(Duration.ofMillis(500), TimeUtil.parse("500ms"));
        assertEquals(Duration.ofDays(1), TimeUtil.parse("1d"));
        // A bare number is seconds, the unit automation.yml is written in.
        assertEquals(Duration.ofSeconds(90), TimeUtil.parse("90"));
        assertEquals(Duration.ZERO, TimeUtil.parse("0s"));
        // An unknown unit, trailing junk, a unit with no number, a negative and a count too large
        // for a long all give null.
        for (String bad : new String[] {null, "", "5x", "1h junk", "m", "-5m", "99999999999999999999d"}) {
            assertNull(TimeUtil.parse(bad), bad);
        }
    }

    @Test
    void formatMillisShowsTheBiggestUnits() {
        assertEquals("6h", TimeUtil.formatMillis(21_600_000L));
        assertEquals("1h 5m", TimeUtil.formatMillis(3_900_000L));
        // Two days plus five minutes prints as "2d" alone, while 3,900,000 ms above prints as "1h
        // 5m".
        assertEquals("2d", TimeUtil.formatMillis(2 * 86_400_000L + 300_000L));
        // A negative value prints as "0s".
        assertEquals("0s", TimeUtil.formatMillis(-5));
    }
}
