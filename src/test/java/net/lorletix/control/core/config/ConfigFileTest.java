/*
 * Tests ConfigFile, which reads a YAML file into typed getters that return the caller's default
 * when a key is missing or unreadable. It also checks how a broken or absent file is reported
 * through problems(). Each test writes its YAML into a JUnit temporary folder, builds a ConfigFile
 * over it, checks problems() and then reads values.
 */
package net.lorletix.control.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    @Test
    void gettersReadUnitsTextAndBounds(@TempDir Path dir) throws Exception {
        // The trailing "" makes String.join end the text with a newline. The keys cover a bare
        // number, three unit forms, zero, a negative, non-numeric text, quoted boolean and number
        // strings, an over-range int and a nested section.
        Path yml = Files.writeString(dir.resolve("c.yml"), String.join("\n",
                "bare: 15000", "secs: 15s", "ms: 500ms", "hours: 6h", "zero: 0", "neg: -1", "junk: soon",
                "flag: 'yes'", "flag2: off", "num: '12'", "big: 9000", "sect: {a: 1}", ""));
        ConfigFile file = new ConfigFile("c.yml", yml.toFile());
        assertTrue(file.problems().isEmpty());
        // A bare number is milliseconds; text goes through the duration units.
        assertEquals(15_000L, file.getMillis("bare", 1));
        assertEquals(15_000L, file.getMillis("secs", 1));
        assertEquals(500L, file.getMillis("ms", 1));
        // Six hours is 6 × 3,600,000 = 21,600,000 ms.
        assertEquals(21_600_000L, file.getMillis("hours", 1));
        // Zero and negative mean "off" to callers, so they pass unchanged.
        assertEquals(0L, file.getMillis("zero", 1));
        assertEquals(-1L, file.getMillis("neg", 1));
        // "soon" is no duration, so the default 7 comes back, exactly as for the absent key on the
        // next line.
        assertEquals(7L, file.getMillis("junk", 7));
        assertEquals(7L, file.getMillis("missing", 7));
        // The quoted 'yes' is a string, yet it reads as true.
        assertTrue(file.getBool("flag", false));
        assertFalse(file.getBool("flag2", true));
        // "soon" is not a boolean, so the default true is kept.
        assertTrue(file.getBool("junk", true));
        // The quoted '12' is a string, but it still parses as an int.
        assertEquals(12, file.getInt("num", 0));
        // With bounds 1 to 4096, the value 9000 is clamped to 4096 rather than replaced by the
        // default 200.
        assertEquals(4096, file.getInt("big", 200, 1, 4096));
        assertEquals(5, file.getInt("junk", 5));
        // A section is not a string, so the default comes back.
        assertEquals("d", file.getString("sect", "d"));
    }

    @Test
    void brokenFileKeepsDefaultsAndMissingFileIsNoProblem(@TempDir Path dir) throws Exception {
        // The unclosed quote makes the text invalid YAML.
        Path yml = Files.writeString(dir.resolve("c.yml"), "a: \"open\n  b: [\n");
        ConfigFile broken = new ConfigFile("c.yml", yml.toFile());
        assertEquals(1, broken.problems().size());
        // The problem text starts with the label given to the constructor, not with the file's
        // path.
        assertTrue(broken.problems().get(0).startsWith("c.yml: "), broken.problems().get(0));
        assertEquals("d", broken.getString("a", "d"));

        // The folder "sub" does not exist yet.
        File later = dir.resolve("sub/usage.yml").toFile();
        ConfigFile missing = new ConfigFile("sub/usage.yml", later);
        assertTrue(missing.problems().isEmpty());
        assertFalse(missing.exists());
        missing.set("spent", 1.5);
        // save writes the file, creating its missing folder, and a fresh ConfigFile over the same
        // File reads 1.5 back.
        missing.save();
        assertEquals(1.5, new ConfigFile("x", later).getDouble("spent", 0), 1e-9);
    }
}
