package net.lorletix.control.update;

import java.util.Locale;

/**
 * Parses and compares version strings in {@code major.minor.patch} style, with an optional leading {@code v}, an optional pre-release
 * label after {@code -} and optional build metadata after {@code +}.
 *
 * <p>
 * Numeric fields are compared separately in order from most major to most minor version; missing fields count as {@code 0}. A release
 * is newer than a pre-release with the same numbers.
 * </p>
 *
 * <p>
 * Examples of valid version strings:
 * </p>
 *
 * <ul>
 * <li>{@code 1.1.0}</li>
 * <li>{@code 23.5.4}</li>
 * <li>{@code 23.5.4-alpha5}</li>
 * </ul>
 */
public final class Version implements Comparable<Version> {
    /** Sentinel for versions that could not be parsed. */
    public static final Version UNKNOWN = new Version("?", new int[0], "", false);

    private final String raw;
    private final int[] numbers;
    private final String preRelease;
    private final boolean valid;

    private Version(final String raw, final int[] numbers, final String preRelease, final boolean valid) {
        this.raw = raw;
        this.numbers = numbers;
        this.preRelease = preRelease;
        this.valid = valid;
    }

    /**
     * Parses a version string such as {@code "1.56.5"}, {@code "v2.0"} or {@code "2.0.1-beta1"}.
     *
     * @param raw the raw version string (nullable)
     * @return the parsed version, or {@link #UNKNOWN} when unparseable
     */
    public static Version of(final String raw) {
        if (raw == null) {
            return UNKNOWN;
        }
        String text = raw.trim();
        if (text.isEmpty()) {
            return UNKNOWN;
        }
        // The v is stripped only before a digit, so "v" or "version" alone stays and fails to
        // parse.
        if (text.length() > 1 && (text.charAt(0) == 'v' || text.charAt(0) == 'V') && Character.isDigit(text.charAt(1))) {
            text = text.substring(1);
        }

        // drop build metadata after '+'
        final int plus = text.indexOf('+');
        if (plus >= 0) {
            text = text.substring(0, plus);
        }

        String pre = "";
        final int dash = text.indexOf('-');
        if (dash >= 0) {
            pre = text.substring(dash + 1).toLowerCase(Locale.ROOT);
            text = text.substring(0, dash);
        }

        // split drops trailing empty strings, so "1." parses as [1]. A leading or doubled dot, or
        // empty text such as from "-beta", fails the digit check below.
        final String[] parts = text.split("\\.");
        final int[] numbers = new int[parts.length];
        boolean valid = parts.length > 0;
        for (int i = 0; i < parts.length; i++) {
            final String part = parts[i].trim();
            int cut = 0;
            while (cut < part.length() && Character.isDigit(part.charAt(cut))) {
                cut++;
            }
            if (cut == 0) {
                valid = false;
                break;
            }
            try {
                // Digit runs too large for an int make the whole version unknown.
                numbers[i] = Integer.parseInt(part.substring(0, cut));
            } catch (final NumberFormatException e) {
                valid = false;
                break;
            }
            // A suffix glued to a number becomes the label only when no dash label was found. For
            // example, 2.0rc1 parses to [2, 0] with label rc1.
            if (cut < part.length() && pre.isEmpty()) {
                pre = part.substring(cut).toLowerCase(Locale.ROOT); // e.g. "0rc1" -> "rc1"
            }
        }

        if (!valid) {
            return new Version(raw.trim(), new int[0], "", false);
        }
        return new Version(raw.trim(), numbers, pre, true);
    }

    /** The original string as given to {@link #of(String)}, trimmed. */
    public String raw() {
        return raw;
    }

    /** Whether the string could not be parsed. */
    public boolean isUnknown() {
        return !valid;
    }

    /** Whether this version carries a pre-release label (e.g. {@code 2.0-rc1}). */
    public boolean isPreRelease() {
        return valid && !preRelease.isEmpty();
    }

    /**
     * Whether this version is strictly newer than {@code other}. Unknown on either side means "not newer".
     */
    public boolean newerThan(final Version other) {
        // Unknown versions would otherwise compare as 0.
        if (other == null || isUnknown() || other.isUnknown()) {
            return false;
        }
        return this.compareTo(other) > 0;
    }

    @Override
    public int compareTo(final Version other) {
        final int length = Math.max(numbers.length, other.numbers.length);
        for (int i = 0; i < length; i++) {
            final int mine = i < numbers.length ? numbers[i] : 0;
            final int theirs = i < other.numbers.length ? other.numbers[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        // same numbers: release outranks pre-release, both pre-release labels compare field-wise
        if (preRelease.isEmpty() && other.preRelease.isEmpty()) {
            return 0;
        }
        if (preRelease.isEmpty()) {
            return 1;
        }
        if (other.preRelease.isEmpty()) {
            return -1;
        }
        return comparePreRelease(preRelease, other.preRelease);
    }

    private static int comparePreRelease(final String mine, final String theirs) {
        final String[] left = mine.split("\\.");
        final String[] right = theirs.split("\\.");
        final int max = Math.max(left.length, right.length);
        for (int i = 0; i < max; i++) {
            final String a = i < left.length ? left[i] : "";
            final String b = i < right.length ? right[i] : "";
            if (a.equals(b)) {
                continue;
            }
            // A label with fewer fields ranks lower, so beta sorts before beta.1.
            if (a.isEmpty()) {
                return -1;
            }
            if (b.isEmpty()) {
                return 1;
            }
            final boolean numA = a.chars().allMatch(Character::isDigit);
            final boolean numB = b.chars().allMatch(Character::isDigit);
            // Numeric fields compare by value, so rc.10 is newer than rc.2, and a numeric field
            // ranks below text.
            if (numA && numB) {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            }
            if (numA) {
                return -1;
            }
            if (numB) {
                return 1;
            }
            // Mixed fields compare as text, so rc10 sorts before rc2.
            return a.compareTo(b);
        }
        return 0;
    }

    @Override
    public boolean equals(final Object other) {
        // Comparing alone would make an unparseable string equal to "0", since both have no label
        // and only zero fields. The valid flag keeps them apart, and 1.2 still equals 1.2.0.
        return other instanceof Version version && compareTo(version) == 0 && valid == version.valid;
    }

    @Override
    public int hashCode() {
        // must agree with equals: trailing zero fields do not count
        int end = numbers.length;
        // Trailing zeros are skipped so that 1.2 and 1.2.0, which are equal, hash the same.
        while (end > 0 && numbers[end - 1] == 0) {
            end--;
        }
        int hash = Boolean.hashCode(valid);
        for (int i = 0; i < end; i++) {
            hash = 31 * hash + numbers[i];
        }
        // Equal versions always agree on whether they carry a label, so hashing only that keeps
        // hashCode consistent with equals.
        return 31 * hash + Boolean.hashCode(preRelease.isEmpty());
    }

    @Override
    public String toString() {
        return raw;
    }
}
