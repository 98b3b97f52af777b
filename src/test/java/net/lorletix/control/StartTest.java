/*
 * Starts the plug-in through StandinRun in an empty temporary folder, so no config file is
 * present. It checks that the start-up banner shows the FREE licence and reports no configuration
 * problems, then checks the output of the help and stop console lines.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void startsWithTheBannerAndStopsCleanly(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            String started = run.server.output();
            assertTrue(started.contains("|  Licence   FREE"), started);
            assertFalse(started.contains("Configuration problems"), started);
            assertTrue(run.run("sc help").contains("/sctrl list"));
            assertTrue(run.run("stop").contains("ShadowControl stopped cleanly."));
        }
    }
}
