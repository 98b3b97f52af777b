package net.lorletix.control.automation;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

/**
 * A five-field Unix cron expression: minute, hour, day of month, month, day of week (0 is
 * Sunday). Each field is *, a number, a range a-b, a list a,b and may carry a step /n.
 */
public final class CronExpression {

    /**
     * A date named only on 29 February can be eight years away (2096 to 2104), so the search
     * stops after that and a date that never exists, such as 30 February, gives null.
     */
    private static final int MAX_DAYS = 8 * 366 + 1;

    private final long minutes;
    private final long hours;
    private final long days;
    private final long months;
    private final long weekdays;
    /**
     * As in Unix cron: when both day fields are restricted, a day matching either one counts;
     * when one starts with *, only the other decides.
     */
    private final boolean eitherDay;

    private CronExpression(long minutes, long hours, long days, long months, long weekdays, boolean eitherDay) {
        this.minutes = minutes;
        this.hours = hours;
        this.days = days;
        this.months = months;
        this.weekdays = weekdays;
        this.eitherDay = eitherDay;
    }

    public static CronExpression parse(String expression) {
        String text = expression.trim();
        String[] f = text.split("\\s+");
        if (f.length != 5) {
            throw new IllegalArgumentException("'" + text + "': a cron expression has five fields "
                    + "(minute hour day-of-month month day-of-week), such as 0 4 * * *");
        }
        return new CronExpression(
                field(f[0], 0, 59, "minute (0-59)", text),
                field(f[1], 0, 23, "hour (0-23)", text),
                field(f[2], 1, 31, "day of month (1-31)", text),
                field(f[3], 1, 12, "month (1-12)", text),
                field(f[4], 0, 6, "day of week (0-6, 0 = Sunday)", text),
                !f[2].startsWith("*") && !f[4].startsWith("*"));
    }

    /**
     * The first firing strictly after the given time, at second 0 in its zone, or null when there
     * is none. A time skipped by a clock change moves forward by the gap, as Trigger.Daily does; a
     * repeated hour fires once, at its first pass.
     */
    public ZonedDateTime next(ZonedDateTime after) {
        LocalDate day = after.toLocalDate();
        for (int i = 0; i < MAX_DAYS; i++, day = day.plusDays(1)) {
            if (!dayMatches(day)) {
                continue;
            }
            // The earliest instant of the day is kept, because a time moved by a clock change can
            // land after a later one.
            ZonedDateTime best = null;
            for (int h = 0; h < 24; h++) {
                if (!has(hours, h)) {
                    continue;
                }
                for (int m = 0; m < 60; m++) {
                    if (!has(minutes, m)) {
                        continue;
                    }
                    LocalTime time = LocalTime.of(h, m);
                    ZonedDateTime at = ZonedDateTime.of(day, time, after.getZone());
                    if (!at.isAfter(after)) {
                        continue;
                    }
                    if (best == null || at.isBefore(best)) {
                        best = at;
                    }
                    // A time that was not moved comes before every later time of the day.
                    if (at.toLocalTime().equals(time)) {
                        return best;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    private boolean dayMatches(LocalDate day) {
        if (!has(months, day.getMonthValue())) {
            return false;
        }
        boolean dom = has(days, day.getDayOfMonth());
        // getValue() is 1 for Monday to 7 for Sunday; cron counts Sunday as 0.
        boolean dow = has(weekdays, day.getDayOfWeek().getValue() % 7);
        return eitherDay ? dom || dow : dom && dow;
    }

    private static boolean has(long bits, int value) {
        return (bits >>> value & 1L) != 0;
    }

    /** One field as a bit set: bit v is on when the value v matches. */
    private static long field(String raw, int min, int max, String name, String line) {
        long bits = 0;
        for (String part : raw.split(",", -1)) {
            String range = part;
            int step = 1;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                step = number(part.substring(slash + 1), name, line);
                range = part.substring(0, slash);
                if (step == 0) {
                    throw new IllegalArgumentException("'" + line + "': a step of 0 is not valid for the " + name);
                }
            }
            int from;
            int to;
            int dash = range.indexOf('-');
            if (range.equals("*")) {
                from = min;
                to = max;
            } else if (dash > 0) {
                from = number(range.substring(0, dash), name, line);
                to = number(range.substring(dash + 1), name, line);
            } else {
                from = number(range, name, line);
                // "5/15" runs from 5 to the end of the field.
                to = slash >= 0 ? max : from;
            }
            if (from < min || to > max || from > to) {
                throw new IllegalArgumentException("'" + line + "': '" + part + "' is not a valid " + name);
            }
            for (int v = from; v <= to; v += step) {
                bits |= 1L << v;
            }
        }
        return bits;
    }

    private static int number(String raw, String name, String line) {
        // Digits only, so a sign or a name is refused with the field it belongs to.
        if (raw.isEmpty() || raw.length() > 2 || !raw.chars().allMatch(c -> c >= '0' && c <= '9')) {
            throw new IllegalArgumentException("'" + line + "': '" + raw + "' is not a number for the " + name);
        }
        return Integer.parseInt(raw);
    }
}
