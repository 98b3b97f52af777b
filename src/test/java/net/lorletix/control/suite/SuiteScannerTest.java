/*
 * Starts a StandinRun server with a plugins folder of suite jars and checks the status
 * SuiteScanner gives each product. The status is worked out from installed jars, jars staged in
 * plugins/update, catalog entries and a map of releases keyed by product id. The config sets the
 * repository mode to OFF, so each scan uses only the releases passed in, and the snapshot keeps
 * the error text given as the last argument.
 */
package net.lorletix.control.suite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.lorletix.control.StandinRun;
import net.lorletix.control.update.Release;
import net.lorletix.control.update.SuiteJars;
import net.lorletix.control.update.Version;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuiteScannerTest {

    private static Release release(String id, String version) {
        // Only the id, version and file name are set; the other fields are zero, null, empty or
        // false.
        return new Release(id, Version.of(version), id + ".jar", 0, null, null, List.of(), List.of(), false, null);
    }

    @Test
    void findsWhereEachProductStands(@TempDir Path root) throws Exception {
        Path plugins = root.resolve("plugins");
        SuiteJars.jar(plugins.resolve("ShadowLobby-1.0.0.jar"), "ShadowLobby", "1.0.0");
        SuiteJars.jar(plugins.resolve("ShadowAnnouncement-1.0.0.jar"), "ShadowAnnouncement", "1.0.0");
        SuiteJars.jar(plugins.resolve("ShadowBasics-1.0.0.jar"), "ShadowBasics", "1.0.0");
        StandinRun.write(root, "plugins/ShadowControl/config.yml", "repository:\n  mode: OFF\n");
        try (StandinRun run = StandinRun.start(root)) {
            // Written after the start, so the server neither loads nor installs them.
            SuiteJars.jar(plugins.resolve("ShadowGames-1.0.0.jar"), "ShadowGames", "1.0.0");
            // Under plugins/update, this jar declares ShadowAnnouncement 1.2.0, the staged
            // version.
            SuiteJars.jar(plugins.resolve("update/next.jar"), "ShadowAnnouncement", "1.2.0");
            SuiteJars.jar(plugins.resolve("ShadowEssentials-2.0.0.jar"), "ShadowEssentials", "2.0.0");
            // ShadowExtra is known only to the catalog and has no jar.
            run.core().catalog().discover("ShadowExtra", "ShadowExtra", null, Tier.FREE, null, List.of());
            SuiteScanner scanner = run.core().scanner();

            SuiteSnapshot first = scanner.scan(Map.of("shadowlobby", release("shadowlobby", "1.1.0"),
                    "shadowannouncement", release("shadowannouncement", "1.3.0")), "", null);
            // The installed 1.0.0 is older than the 1.1.0 release.
            assertEquals(Status.UPDATE_AVAILABLE, first.get("shadowlobby").status());
            // The staged 1.2.0 sets the status even though release 1.3.0 is newer.
            assertEquals(Status.STAGED, first.get("shadowannouncement").status());
            assertEquals("1.2.0", first.get("shadowannouncement").stagedText());
            // ShadowGames has a jar, written after the start, but no release in this map.
            assertEquals(Status.LOCKED, first.get("shadowgames").status());
            assertEquals(Status.NOT_INSTALLED, first.get("shadowextra").status());
            assertFalse(first.get("shadowextra").installed());
            // No release is passed for shadowcontrol.
            assertEquals(Status.UNKNOWN, first.get("shadowcontrol").status());
            // The ShadowBasics jar serves as both jar and leftover for shadowessentials. That
            // product counts as running and renamed, and ShadowEssentials-2.0.0.jar is its staged
            // 2.0.0.
            PluginState renamed = first.get("shadowessentials");
            assertEquals(Status.STAGED, renamed.status());
            assertTrue(renamed.renamed() && renamed.running());
            assertEquals("2.0.0", renamed.stagedText());
            assertEquals(plugins.resolve("ShadowBasics-1.0.0.jar"), renamed.jar());
            assertEquals(plugins.resolve("ShadowBasics-1.0.0.jar"), renamed.leftover());

            SuiteSnapshot second = scanner.scan(Map.of("shadowlobby", release("shadowlobby", "1.0"),
                    "shadowgames", release("shadowgames", "1.1.0")), "", "offline");
            // Release "1.0" matches the installed "1.0.0", so versions compare by value, not by
            // text.
            assertEquals(Status.UP_TO_DATE, second.get("shadowlobby").status());
            // Once ShadowGames has a newer release, the same jar gives UPDATE_AVAILABLE instead of
            // LOCKED.
            assertEquals(Status.UPDATE_AVAILABLE, second.get("shadowgames").status());
            assertEquals("offline", second.error());
            // The installed 1.0.0 is newer than release 0.9.
            assertEquals(Status.AHEAD, scanner.scan(Map.of("shadowlobby", release("shadowlobby", "0.9")), "", null)
                    .get("shadowlobby").status());
        }
    }
}
