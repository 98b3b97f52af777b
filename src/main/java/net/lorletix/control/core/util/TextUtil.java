package net.lorletix.control.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Small text helpers shared by the menus, the commands and the updater.
 */
public final class TextUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};
    private static final Pattern SAFE_FILE = Pattern.compile("[A-Za-z0-9._+-]{1,128}");

    private TextUtil() {
    }

    //Free text placed into MiniMessage markup must not be able to add tags of its own.
    public static String escape(final String text) {
        return text == null ? "" : MiniMessage.miniMessage().escapeTags(text);
    }

    /**
     * Breaks at spaces into lines of at most width characters, keeps explicit line breaks and
     * splits words that are longer than a line. The text is often already escaped, so a split
     * never falls between a backslash and the character it escapes.
     */
    public static List<String> wrap(final String text, final int width) {
        final List<String> lines = new ArrayList<>();
        if (text == null || text.isEmpty()) return lines;
        for (final String paragraph : text.split("\n", -1)) {
            final StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split(" +")) {
                if (word.isEmpty()) continue;
                if (line.length() > 0 && line.length() + 1 + word.length() <= width) {
                    line.append(' ').append(word);
                    continue;
                }
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (word.length() > width) {
                    int cut = width;
                    if (word.charAt(cut - 1) == '\\') cut--;
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    //Cut to max characters, the last of them an ellipsis, when it does not fit.
    public static String truncate(final String text, final int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, max - 1) + "…";
    }

    //English form, for log lines and exception texts.
    public static String size(final long bytes) {
        return size(bytes, Locale.ROOT);
    }

    //1024-based: 209,715,200 bytes read "200 MB".
    public static String size(final long bytes, final Locale locale) {
        double value = Math.max(0, bytes);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) return (long) value + " B";
        final boolean whole = value >= 10 || value == Math.floor(value);
        return String.format(locale, whole ? "%.0f %s" : "%.1f %s", value, UNITS[unit]);
    }

    public static String percent(final long done, final long total) {
        if (total <= 0) return "0%";
        return Math.max(0, Math.min(100, done * 100 / total)) + "%";
    }

    //A MiniMessage bar of width cells: the done part green, the rest dark grey.
    public static String bar(final long done, final long total, final int width) {
        final int filled = total <= 0 ? 0 : (int) Math.max(0, Math.min(width, done * width / total));
        return "<green>" + "■".repeat(filled) + "<dark_gray>" + "■".repeat(Math.max(0, width - filled));
    }

    public static String number(final long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * Catalogue ids, manifest ids and plugin.yml names are compared through this, so
     * "ShadowEssentials" and "shadowessentials" match. Junk gives "".
     */
    public static String id(final String text) {
        if (text == null) return "";
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    //Guards a downloaded file name before a path is built from it.
    public static boolean safeFileName(final String name) {
        return name != null && SAFE_FILE.matcher(name).matches()
                && !name.startsWith(".") && !name.contains("..");
    }
}
