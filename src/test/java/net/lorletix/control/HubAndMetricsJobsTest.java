/*
 * Checks two start-up reports. The suite hub line appears in the console banner and in the status
 * menu, first with no essentials jar and then with one that lacks the hub's API. The usage
 * statistics write a server id into the bStats config only when metrics are on. The same temporary
 * root is reused across the hub runs, so the jar written between them is what the second start
 * sees.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 29 and 30: the suite hub link and the usage statistics. */
class HubAndMetricsJobsTest {

    /**
     * The metrics test appends its own metrics section to this text, so it has to end with a
     * newline.
     */
    private static final String CONFIG = "repository:\n  mode: OFF\n";

    /**
     * Joins an op player, opens the main menu, clicks slot 51 and returns what show prints for the
     * menu now open. The output length is taken before the menu command. The status title is then
     * searched for only from that point, so earlier output cannot satisfy the check.
     */
    private static String statusMenu(StandinRun run) {
        run.run("join Bob en_US op");
        int mark = run.server.output().length();
        run.run("as Bob sc");
        assertTrue(run.await("[menu -> Bob] Shadow suite", 5));
        run.run("click Bob 51");
        assertTrue(run.server.output().indexOf("[menu -> Bob] Status", mark) > 0);
        return run.run("show Bob");
    }

    @Test
    void theHubIsAbsentOrRefusingInTheBannerAndTheStatusMenu(@TempDir Path root) throws Exception {
        StandinRun.write(root, "plugins/ShadowControl/config.yml", CONFIG);
        try (StandinRun run = StandinRun.start(root)) {
            assertTrue(run.server.output().contains("|  Suite hub absent"));
            String menu = statusMenu(run);
            assertTrue(menu.contains("Suite hub: not installed"), menu);
        }
        // A ShadowEssentials without the hub's API is present but cannot take the announcement.
        try (OutputStream out = Files.newOutputStream(root.resolve("plugins/ShadowEssentials.jar"));
             ZipOutputStream jar = new ZipOutputStream(out)) {
            jar.putNextEntry(new ZipEntry("plugin.yml"));
            jar.write("name: ShadowEssentials\nversion: 1.0.0\nmain: x.Essentials\n".getBytes(StandardCharsets.UTF_8));
        }
        // A second start in the same root finds the jar written after the first run closed. It now
        // reports the hub as present but refusing.
        try (StandinRun run = StandinRun.start(root)) {
            assertTrue(run.server.output().contains("|  Suite hub present, but the announcement was refused"), run.server.output());
            String menu = statusMenu(run);
            assertTrue(menu.contains("Suite hub: present, but refused"), menu);
        }
    }

    @Test
    void metricsReachBStatsOnlyWhenOn(@TempDir Path off, @TempDir Path on) throws Exception {
        // Relative, so it resolves against each of the two separate temporary roots.
        Path bstats = Path.of("plugins/bStats/config.yml");
        StandinRun.write(off, "plugins/ShadowControl/config.yml", CONFIG + "metrics:\n  enabled: false\n");
        try (StandinRun run = StandinRun.start(off)) {
            // bStats was never built: it would have given the server its id.
            assertEquals("enabled: false\n", Files.readString(off.resolve(bstats)));
        }
        // With metrics left on, the file is checked for a serverUuid alongside an enabled: false
        // line. The console is checked for no start-up failure.
        StandinRun.write(on, "plugins/ShadowControl/config.yml", CONFIG);
        try (StandinRun run = StandinRun.start(on)) {
            String written = Files.readString(on.resolve(bstats));
            assertTrue(written.contains("serverUuid:") && written.contains("enabled: false"), written);
            assertTrue(!run.server.output().contains("Could not start the usage statistics"), run.server.output());
        }
    }
}
