/*
 * Checks TextUtil's string helpers: word wrapping, byte-size text by locale, truncation, id and
 * escape forms, and a file-name check.
 */
package net.lorletix.control.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class TextUtilTest {

    @Test
    void wrapNeverSplitsAnEscapeAndKeepsBreaks() {
        assertEquals(List.of("one two", "three"), TextUtil.wrap("one two three", 8));
        // Width 4 would cut between the backslash and "<", so the line breaks before the
        // backslash.
        assertEquals(List.of("abc", "\\<de"), TextUtil.wrap("abc\\<de", 4));
        assertEquals(List.of("a", "b"), TextUtil.wrap("a\nb", 10));
        // null gives an empty list.
        assertEquals(List.of(), TextUtil.wrap(null, 10));
    }

    @Test
    void sizesIdsAndFileNames() {
        // 209,715,200 = 200 × 1024 × 1024, so the units are binary.
        assertEquals("200 MB", TextUtil.size(209_715_200L));
        // 1536 / 1024 = 1.5, written with the Italian decimal comma.
        assertEquals("1,5 KB", TextUtil.size(1536, Locale.ITALY));
        assertEquals("512 B", TextUtil.size(512));
        // The result is five characters long, counting the ellipsis.
        assertEquals("abcd…", TextUtil.truncate("abcdefgh", 5));
        assertEquals("shadowessentials", TextUtil.id("Shadow-Essentials"));
        assertEquals("\\<b>x", TextUtil.escape("<b>x"));
        assertTrue(TextUtil.safeFileName("ShadowLobby-2.1.0.jar"));
        // Parent paths, hidden names and folder separators are all refused.
        assertFalse(TextUtil.safeFileName("../x.jar"));
        assertFalse(TextUtil.safeFileName(".hidden.jar"));
        assertFalse(TextUtil.safeFileName("a/b.jar"));
    }
}
