/*
 * Boots a StandinRun server in a temporary directory and fetches SuiteControl from the Bukkit
 * services manager. It then checks that a restart request from another plugin is refused in the
 * free edition with a Premium message and leaves no restart pending. It also checks that the
 * request is still refused once stop has unregistered the service.
 */
package net.lorletix.control.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import net.lorletix.control.StandinRun;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 28: other plug-ins get SuiteControl from the services manager; a restart request is Premium. */
class SuiteControlTest {

    @Test
    void theServiceIsRegisteredAndRefusesRestartsInFree(@TempDir Path root) throws Exception {
        // Restarts are switched on here, so the refusal checked below cannot come from this switch
        // being off.
        StandinRun.write(root, "plugins/ShadowControl/config.yml", "repository:\n  mode: OFF\nupdates:\n  allow-restart: true\n");
        StandinRun.write(root, "plugins/ShadowControl/automation.yml", "restart:\n  method: STOP\n");
        try (StandinRun run = StandinRun.start(root)) {
            SuiteControl api = Bukkit.getServicesManager().load(SuiteControl.class);
            assertFalse(api.requestRestart(Duration.ofSeconds(1), "new build", "OtherPlugin"));
            assertTrue(run.server.output().contains("restarts requested by other plugins needs the Premium edition"));
            // Waiting past the 1 s delay shows that no countdown was queued quietly despite the
            // false return.
            run.run("wait 1.5");
            assertFalse(run.core().automation().restartPending());
            assertFalse(run.server.output().contains("Restart in "));
            run.run("stop");
            // After stop the lookup yields null, yet the reference taken earlier still answers
            // false rather than throwing.
            assertNull(Bukkit.getServicesManager().load(SuiteControl.class));
            assertFalse(api.requestRestart(Duration.ofSeconds(1), "new build", "OtherPlugin"));
        }
    }
}
