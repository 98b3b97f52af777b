/*
 * Checks what a start writes into the data folder and how an old config is brought up to date,
 * with removed keys listed in PORTING.txt. It also checks that reload applies an edited config but
 * keeps the previous settings when the file no longer parses. Finally, the public service must be
 * registered while the plug-in runs and gone after stop.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.control.api.SuiteControl;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-3: what a start leaves in the data folder, the reload, and the stop. */
class ReloadTest {

    private static final String DATA = "plugins/ShadowControl/";

    @Test
    void startFillsTheDataFolderAndBringsAnOldConfigUp(@TempDir Path root) throws Exception {
        // The old config holds a server id that must survive and a licence key that no longer
        // exists. The start must keep the first, drop the second and note the removal.
        StandinRun.write(root, DATA + "config.yml", "general:\n  server-id: old-1\nlicense:\n  public-ip-url: http://x\n");
        try (StandinRun run = StandinRun.start(root)) {
            Path data = root.resolve(DATA);
            for (String file : new String[] {"catalog.yml", "automation.yml", "lang/it_IT.yml", "menus/suite.yml",
                    "license.yml", "panel.yml", "ai/assistant.yml"}) {
                assertTrue(Files.isRegularFile(data.resolve(file)), file);
            }
            String config = Files.readString(data.resolve("config.yml"));
            // interval: 6h is not in the old file, so its presence shows the missing defaults were
            // merged in.
            assertTrue(config.contains("server-id: old-1") && config.contains("interval: 6h"), config);
            assertFalse(config.contains("public-ip-url"), config);
            assertTrue(Files.readString(data.resolve("PORTING.txt")).contains("- license.public-ip-url: "));
            assertEquals("old-1", run.core().serverId());
            assertNotNull(Bukkit.getServicesManager().load(SuiteControl.class));
            // Looked up before and after stop: the registration lasts exactly as long as the
            // plug-in runs.
            run.run("stop");
            assertNull(Bukkit.getServicesManager().load(SuiteControl.class));
        }
    }

    @Test
    void reloadAppliesAnEditAndKeepsTheSettingsOfABrokenFile(@TempDir Path root) throws Exception {
        // write returns the file's path, reused below to edit the config between reloads.
        Path config = StandinRun.write(root, DATA + "config.yml", "repository:\n  mode: \"OFF\"\n");
        try (StandinRun run = StandinRun.start(root)) {
            Files.writeString(config, "general:\n  language: it_IT\nrepository:\n  mode: \"OFF\"\n");
            assertTrue(run.run("sc reload").contains("[chat -> CONSOLE] Configurazione ricaricata."));
            // The unclosed quote makes the YAML unreadable. Reload reports the file by name and
            // keeps the Italian language and the repository setting from the previous edit.
            Files.writeString(config, "repository:\n  mode: \"OFF\n");
            String broken = run.run("sc reload");
            assertTrue(broken.contains("Configuration problems found") && broken.contains("  config.yml: "), broken);
            // Still Italian, still no repository: the previous settings stay.
            assertTrue(run.run("sc status").contains("Repository: non configurato"));
        }
    }
}
