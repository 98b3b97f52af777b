package net.lorletix.control.automation;

import java.time.LocalTime;

/** A daily time window such as 02:00-08:00; one whose end is before its start runs over midnight. */
public record TimeWindow(LocalTime from, LocalTime to, String text) {

    /** No window: every time of day is inside. */
    public static final TimeWindow ALWAYS = new TimeWindow(null, null, "");

    /** Both ends with a dash between them; a blank value means no window. */
    public static TimeWindow parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return ALWAYS;
        }
        String text = raw.trim();
        // The split is at the first dash, and the times themselves never contain one.
        int dash = text.indexOf('-');
        // A dash at the start or the end leaves one side empty, so it is refused.
        if (dash <= 0 || dash == text.length() - 1) {
            throw new IllegalArgumentException("'" + text + "' is not a window such as 02:00-08:00");
        }
        LocalTime from = Trigger.time(text.substring(0, dash), text);
        LocalTime to = Trigger.time(text.substring(dash + 1), text);
        return new TimeWindow(from, to, text);
    }

    /** Missing ends, or equal ends, mean no restriction. */
    public boolean always() {
        // Equal ends such as 08:00-08:00 mean the whole day, not an empty window.
        return from == null || to == null || from.equals(to);
    }

    /** Start inclusive, end exclusive: 02:00-08:00 holds at 02:00 but not at 08:00. */
    public boolean contains(LocalTime time) {
        if (always()) {
            return true;
        }
        // In an over-midnight window such as 22:00-06:00, 23:00 and 05:59 are inside, but 06:00 is
        // not.
        if (from.isBefore(to)) {
            return !time.isBefore(from) && time.isBefore(to);
        }
        // a window over midnight holds the night
        return !time.isBefore(from) || time.isBefore(to);
    }
}
