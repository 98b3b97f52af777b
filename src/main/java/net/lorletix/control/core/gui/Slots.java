package net.lorletix.control.core.gui;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads slot lists written in menu layouts, such as "19-25,28-34".
 */
public final class Slots {

    private static final int LAST = 53;

    private Slots() {
    }

    /**
     * Single slots and inclusive ranges, in the order written. Duplicates, slots outside a
     * six-row chest and unreadable parts are dropped, so a bad spec gives an empty array.
     */
    public static int[] parse(final String spec) {
        final Set<Integer> slots = new LinkedHashSet<>();
        if (spec != null) {
            for (final String part : spec.split(",")) {
                final String token = part.trim();
                final int dash = token.indexOf('-', 1);
                try {
                    final int from = Integer.parseInt((dash < 0 ? token : token.substring(0, dash)).trim());
                    final int to = dash < 0 ? from : Integer.parseInt(token.substring(dash + 1).trim());
                    // Clamped before looping, so "0-99999" costs no more than "0-53".
                    for (int slot = Math.max(0, from); slot <= Math.min(LAST, to); slot++) slots.add(slot);
                } catch (final NumberFormatException unreadable) {
                    //a bad part is skipped, the rest still count
                }
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }
}
