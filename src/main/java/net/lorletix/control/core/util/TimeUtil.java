package net.lorletix.control.core.util;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Durations as admins write them ("30s", "5m", "1h30m") and as the menus show them ("1h 5m").
 * The spoken, translated form lives in AutomationService.
 */
public final class TimeUtil {

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)\\s*");
    private static final Pattern BARE = Pattern.compile("\\d+");
    private static final long[] SIZES = {86_400_000L, 3_600_000L, 60_000L, 1_000L};
    private static final String[] NAMES = {"d", "h", "m", "s"};

    private TimeUtil() {
    }

    /**
     * Units ms, s, m, h and d, case-insensitive, combinable. A bare number is seconds, the unit
     * automation.yml is written in (ConfigFile.getMillis reads bare numbers as milliseconds on its
     * own and never passes them here). Null when the text is not a duration.
     */
    public static Duration parse(final String text) {
        if (text == null) return null;
        final String value = text.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return null;
        try {
            if (BARE.matcher(value).matches()) return Duration.ofSeconds(Long.parseLong(value));
            final Matcher part = PART.matcher(value);
            Duration total = Duration.ZERO;
            int end = 0;
            while (part.lookingAt()) {
                final long n = Long.parseLong(part.group(1));
                total = total.plus(switch (part.group(2)) {
                    case "ms" -> Duration.ofMillis(n);
                    case "s" -> Duration.ofSeconds(n);
                    case "m" -> Duration.ofMinutes(n);
                    case "h" -> Duration.ofHours(n);
                    default -> Duration.ofDays(n);
                });
                end = part.end();
                part.region(end, value.length());
            }
            return end == value.length() ? total : null;
        } catch (final ArithmeticException | NumberFormatException tooLarge) {
            return null;
        }
    }

    //The biggest one or two units: 21,600,000 gives "6h", 3,900,000 gives "1h 5m".
    public static String formatMillis(final long millis) {
        long left = Math.max(0, millis);
        final StringBuilder out = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < SIZES.length && shown < 2; i++) {
            final long n = left / SIZES[i];
            left %= SIZES[i];
            if (n > 0) {
                if (shown > 0) out.append(' ');
                out.append(n).append(NAMES[i]);
                shown++;
            } else if (shown > 0) {
                //"2d 5m" would skip the hours; stop at the first empty unit after the biggest
                break;
            }
        }
        return shown == 0 ? "0s" : out.toString();
    }
}
