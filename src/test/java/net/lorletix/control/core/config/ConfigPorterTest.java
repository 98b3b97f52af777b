/*
 * Tests ConfigPorter, which brings an admin's copy of a shipped YAML file up to the jar's layout.
 * It adds new keys, moves renamed keys to their new path and drops removed keys. writeReport then
 * lists the changes in PORTING.txt and logs one summary line. The porter used here maps old to
 * moved, carries a note for gone and treats owned as an admin-owned section. Its log lines go into
 * a list so the test can check them.
 */
package net.lorletix.control.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPorterTest {

    /**
     * The jar's config.yml has a section a with keep and new, a section b, the admin-owned section
     * owned and the rename target moved.
     */
    private static final String SHIPPED = "a:\n  keep: 1\n  new: 2\nb: {x: 1}\nowned: {y: 1}\nmoved: 5\n";

    /**
     * Filled through log::add with each line the porter logs.
     */
    private final List<String> log = new ArrayList<>();

    private ConfigPorter porter(Path dir) {
        return new ConfigPorter(dir.toFile(), "ShadowControl", "1.0.2", Map.of("old", "moved"),
                Map.of("gone", "gone was removed."), Set.of("owned"), log::add);
    }

    private static YamlConfiguration read(Path file) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(Files.readString(file));
        return yaml;
    }

    @Test
    void bringsAnOldFileUpAndLeavesRemovedKeysOut(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("config.yml"), "a:\n  keep: 9\ngone: true\nb: flat\nold: 7\n");
        ConfigPorter first = porter(dir);
        // The history comes from a lookup that returns null for every name.
        first.port("config.yml", SHIPPED, ConfigPorter.history(name -> null, "config.yml"));
        first.writeReport();
        YamlConfiguration now = read(file);
        // The admin's 9 is kept over the shipped 1, while the missing a.new is added with its
        // shipped value.
        assertEquals(9, now.getInt("a.keep"));
        assertEquals(2, now.getInt("a.new"));
        assertFalse(now.isSet("gone"));
        // The admin's old value 7 is carried to moved instead of the shipped 5.
        assertEquals(7, now.getInt("moved"));
        assertFalse(now.isSet("old"));
        // The admin's scalar where the jar has a section stays; an admin-owned section is not filled.
        assertEquals("flat", now.getString("b"));
        assertFalse(now.isSet("owned"));
        String report = Files.readString(dir.resolve("PORTING.txt"));
        assertTrue(report.contains("- gone: gone was removed.") && report.contains("+ a.new"), report);
        // Each count is 1: a.new added, old renamed and gone removed. The unfilled owned section
        // adds nothing.
        assertEquals(List.of("Updated 1 file(s) to version 1.0.2: 1 key(s) added, 1 renamed, 1 removed. Details in PORTING.txt."), log);

        // A key shipped before and since removed by the admin stays out at the next start.
        now.set("a.new", null);
        Files.writeString(file, now.saveToString());
        // This second run passes an empty history list.
        porter(dir).port("config.yml", SHIPPED, List.of());
        assertFalse(read(file).isSet("a.new"));
    }

    @Test
    void brokenCopyIsLeftAsItIs(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("config.yml"), "a: \"open\n");
        // Invalid YAML makes port throw an IOException whose message contains "not valid YAML",
        // and the file keeps its exact bytes.
        IOException error = assertThrows(IOException.class, () -> porter(dir).port("config.yml", SHIPPED, List.of()));
        assertTrue(error.getMessage().contains("not valid YAML"));
        assertEquals("a: \"open\n", Files.readString(file));
        // No copy yet, or nothing shipped: nothing to do.
        porter(dir).port("menus/none.yml", SHIPPED, List.of());
        porter(dir).port("config.yml", null, List.of());
        // Porting a file with no admin copy does not create one.
        assertFalse(Files.exists(dir.resolve("menus/none.yml")));
    }
}
