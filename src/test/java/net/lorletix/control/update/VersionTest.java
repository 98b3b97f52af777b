/*
 * Checks how Version reads and orders version strings. Numeric fields compare as numbers, missing
 * trailing fields count as zero, and a leading "v" and any "+build" part are ignored. A release is
 * newer than its pre-releases, and pre-release parts compare part by part. Strings that cannot be
 * read become unknown, and an unknown Version is neither newer nor older than anything and not
 * equal to a known one.
 */
package net.lorletix.control.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    private static boolean newer(String a, String b) {
        return Version.of(a).newerThan(Version.of(b));
    }

    @Test
    void ordersNumbersFieldByFieldAndReleasesAfterPreReleases() {
        // Fields compare as numbers: 10 > 9, whereas text comparison would put "1.10.0" before
        // "1.9.9".
        assertTrue(newer("1.10.0", "1.9.9"));
        assertTrue(newer("1.1.0", "1.0.99"));
        // "1.2" and "v1.2.0+build7" are equal: the "v" and "+build7" are ignored, and the missing
        // third field counts as 0.
        assertEquals(Version.of("1.2"), Version.of("v1.2.0+build7"));
        // Equal versions must also hash equally, so they can serve as map keys.
        assertEquals(Version.of("1.2").hashCode(), Version.of("1.2.0").hashCode());
        assertTrue(newer("2.0", "2.0-rc1"));
        // A pre-release tag joined directly to the number, as in "2.0rc1", is still read as a
        // pre-release.
        assertTrue(newer("2.0", "2.0rc1"));
        // Numeric pre-release parts compare as numbers, so 10 > 2.
        assertTrue(newer("2.0-rc.10", "2.0-rc.2"));
        // A pre-release with an extra part ranks above its shorter prefix.
        assertTrue(newer("2.0-beta.1", "2.0-beta"));
        assertTrue(newer("2.0-beta", "2.0-alpha.5"));
        assertFalse(newer("1.1.0", "1.1.0"));
    }

    @Test
    void unreadableVersionsAreNeverNewerNorOlder() {
        // Blank, empty or wordy strings, as well as strings with an empty field or an 11-digit
        // field, all give an unknown Version.
        for (String raw : new String[] {null, " ", "soon", "v", "1..2", ".1", "-beta", "99999999999.0"}) {
            assertTrue(Version.of(raw).isUnknown(), raw);
        }
        assertFalse(newer("soon", "1.0"));
        assertFalse(newer("1.0", "soon"));
        assertNotEquals(Version.of("soon"), Version.of("0"));
    }
}
