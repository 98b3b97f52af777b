/*
 * Turns a trigger line into one of three records and works out each one's next firing time after a
 * given moment. parse collapses whitespace and checks for a "cron " or "every " prefix. Any other
 * line is split at its last space into a day list and a time. Daily scans forward day by day,
 * Every counts whole intervals from the startup instant, and Cron hands the moment to its
 * CronExpression. The helpers time, days and day throw IllegalArgumentException naming the whole
 * line, and TimeWindow.parse reuses time.
 */
package net.lorletix.control.automation;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorletix.control.core.util.TimeUtil;

/**
 * When a task fires: at a time on given days, every interval counted from startup, or by a cron
 * expression.
 */
public sealed interface Trigger {

    /**
     * Only the first three letters are keys, because day() cuts its input to three letters, so
     * "monday" and "mon" both match.
     */
    Map<String, DayOfWeek> DAY_NAMES = Map.ofEntries(
            Map.entry("mon", DayOfWeek.MONDAY),
            Map.entry("tue", DayOfWeek.TUESDAY),
            Map.entry("wed", DayOfWeek.WEDNESDAY),
            Map.entry("thu", DayOfWeek.THURSDAY),
            Map.entry("fri", DayOfWeek.FRIDAY),
            Map.entry("sat", DayOfWeek.SATURDAY),
            Map.entry("sun", DayOfWeek.SUNDAY));

    /** The next firing after the given time, or null when there is none. */
    ZonedDateTime next(ZonedDateTime after, Instant startup);

    /** The trigger as written. */
    String text();

    /**
     * A line is a daily (a day list, then a time), an interval (every 6h), or a cron line
     * (cron 0 4 * * *).
     */
    static Trigger parse(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("an empty line");
        }
        // Collapsing runs of whitespace lets "cron  0 4 * * *" match the prefix and makes
        // lastIndexOf(' ') below find the one real separator; the cron text keeps its case.
        String text = raw.trim().replaceAll("\\s+", " ");
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("cron ")) {
            return new Cron(CronExpression.parse(text.substring("cron ".length())), text);
        }
        if (lower.startsWith("every ")) {
            Duration interval = TimeUtil.parse(lower.substring("every ".length()));
            // intervals under a minute are refused
            if (interval == null || interval.compareTo(Duration.ofMinutes(1)) < 0) {
                throw new IllegalArgumentException("'" + text
                        + "': the interval must be a duration of at least one minute, such as 30m or 6h");
            }
            return new Every(interval, text);
        }
        // The last token is the time and everything before it is the day list; a single token such
        // as "05:00" has no space and is refused.
        int space = lower.lastIndexOf(' ');
        if (space <= 0) {
            throw new IllegalArgumentException("'" + text
                    + "' is not one of: daily 05:00, mon,thu 04:30, every 6h, cron 0 4 * * *");
        }
        LocalTime time = time(lower.substring(space + 1), text);
        // Spaces are removed, so "mon, thu 04:30" gives "mon,thu" and "mon - fri" gives "mon-fri".
        String when = lower.substring(0, space).replace(" ", "");
        Set<DayOfWeek> days = days(when, text);
        return new Daily(days, time, text);
    }

    record Daily(Set<DayOfWeek> days, LocalTime time, String text) implements Trigger {

        @Override
        public ZonedDateTime next(ZonedDateTime after, Instant startup) {
            // nine days cover every weekday, also when today's time has already passed
            LocalDate day = after.toLocalDate();
            // A candidate equal to after is skipped because it must be strictly later; null comes
            // back only when days holds no weekday.
            for (int i = 0; i <= 8; i++) {
                if (days.contains(day.getDayOfWeek())) {
                    ZonedDateTime candidate = ZonedDateTime.of(day, time, after.getZone());
                    if (candidate.isAfter(after)) {
                        return candidate;
                    }
                }
                day = day.plusDays(1);
            }
            return null;
        }
    }

    record Every(Duration interval, String text) implements Trigger {

        @Override
        public ZonedDateTime next(ZonedDateTime after, Instant startup) {
            long step = interval.toMillis();
            if (step <= 0) {
                return null;
            }
            long from = startup.toEpochMilli();
            long now = after.toInstant().toEpochMilli();
            // strictly after the given time, also when it falls exactly on a mark
            long k = now < from ? 1 : (now - from) / step + 1;
            return Instant.ofEpochMilli(from + k * step).atZone(after.getZone());
        }
    }

    record Cron(CronExpression expression, String text) implements Trigger {

        @Override
        public ZonedDateTime next(ZonedDateTime after, Instant startup) {
            return expression.next(after);
        }
    }

    static LocalTime time(String raw, String line) {
        String value = raw.trim();
        // A bare hour of one or two digits gets ":00", so "5" becomes "5:00" and is then padded
        // below.
        if (value.chars().allMatch(Character::isDigit) && !value.isEmpty() && value.length() <= 2) {
            value = value + ":00";
        }
        // LocalTime.parse needs a two-digit hour, so "4:30" becomes "04:30".
        if (value.length() == 4 && value.charAt(1) == ':') {
            value = "0" + value;
        }
        try {
            return LocalTime.parse(value);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("'" + line + "': '" + raw + "' is not a time such as 05:00");
        }
    }

    static Set<DayOfWeek> days(String raw, String line) {
        // The input has no spaces here; "daily", "everyday" and "*" all select the seven days.
        if (raw.equals("daily") || raw.equals("everyday") || raw.equals("*")) {
            return EnumSet.allOf(DayOfWeek.class);
        }
        if (raw.equals("weekdays")) {
            return EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY);
        }
        if (raw.equals("weekends")) {
            return EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
        }
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String part : raw.split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            int dash = part.indexOf('-');
            // A dash in first position is not a range and falls through to day(), which refuses
            // it.
            if (dash > 0) {
                // a range such as mon-fri, which may wrap past sunday
                DayOfWeek from = day(part.substring(0, dash), line);
                DayOfWeek to = day(part.substring(dash + 1), line);
                DayOfWeek d = from;
                // The walk wraps past Sunday, so "fri-mon" adds fri, sat, sun and mon. Equal ends
                // such as "mon-mon" stop after one day, and seven steps bound the loop.
                for (int i = 0; i < 7; i++) {
                    days.add(d);
                    if (d == to) {
                        break;
                    }
                    d = d.plus(1);
                }
                continue;
            }
            days.add(day(part, line));
        }
        // A list with only commas, such as ",", names no day and is refused here.
        if (days.isEmpty()) {
            throw new IllegalArgumentException("'" + line + "' names no day");
        }
        return days;
    }

    static DayOfWeek day(String raw, String line) {
        // Only the first three letters are looked up, so any word that starts with a day's
        // abbreviation is accepted.
        String key = raw.length() >= 3 ? raw.substring(0, 3) : raw;
        DayOfWeek day = DAY_NAMES.get(key);
        if (day == null) {
            throw new IllegalArgumentException("'" + line + "': '" + raw + "' is not a day (mon, tue, wed, thu, fri, sat, sun)");
        }
        return day;
    }
}
