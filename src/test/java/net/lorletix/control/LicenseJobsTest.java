/*
 * Exercises the licence commands on a started server. It covers the report with no key, activation
 * with malformed and forged keys, refresh across the key sources, and a claim sent to a local HTTP
 * licence server that refuses it. Every path is expected to leave the Free edition in force. The
 * tests read back license.yml, the console output and the licence service's state to confirm that
 * a refused key is neither stored nor adopted.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.control.license.LicenseKey;
import net.lorletix.control.license.LicenseKeyTest;
import net.lorletix.control.license.LicenseService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandins;

/** Jobs 14-17: the licence commands, always ending in the Free edition. */
class LicenseJobsTest {

    /**
     * Data folder relative to each temporary root; every config and licence file path is built on
     * it.
     */
    private static final String DATA = "plugins/ShadowControl/";
    /**
     * Shared by the activate and refresh checks, so both expect the same wording for a key whose
     * signature fails.
     */
    private static final String FORGED_REASON = "The key's signature does not match";

    @Test
    void licenseShowsTheFreeEditionAndItsLimits(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            String shown = run.run("sc license");
            // The fingerprint line is built from the running service rather than written out. The
            // check therefore holds for whatever fingerprint the service reports.
            for (String line : new String[] {"Edition: Free edition", "Status: no key",
                    "Reason: No licence key is set", "Key: -", "Server fingerprint: " + run.core().license().fingerprint(),
                    "Shadow plugins allowed: 3", "Update all at once: no", "Automatic downloads: no",
                    "Automatic restarts and tasks: no"}) {
                assertTrue(shown.contains(line), line + " in\n" + shown);
            }
        }
    }

    @Test
    void activateRefusesMalformedAndForgedKeys(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            // A string that is no key at all and a well-formed key with a bad signature get
            // different reasons. With no argument, the command only prints its usage.
            assertTrue(run.run("sc license activate abc").contains("The key was not accepted: This is not a licence key."));
            String forged = LicenseKeyTest.forged();
            assertTrue(run.run("sc license activate " + forged).contains("The key was not accepted: " + FORGED_REASON));
            assertTrue(run.run("sc license activate").contains("Usage"));
            // A refused key changes nothing: not written, not adopted.
            assertFalse(Files.readString(root.resolve(DATA + "license.yml")).contains(forged));
            assertTrue(run.run("sc license").contains("Status: no key"));
        }
    }

    @Test
    void refreshReadsTheKeySourcesInOrderAndStaysFree(@TempDir Path root) throws Exception {
        String forged = LicenseKeyTest.forged();
        // The forged key is in place before the start, so the refusal already shows in the
        // start-up output and the status reads key refused.
        StandinRun.write(root, DATA + "license.yml", "key: \"" + forged + "\"\n");
        try (StandinRun run = StandinRun.start(root)) {
            assertTrue(run.server.output().contains("The licence key from license.yml is not in force here"));
            String shown = run.run("sc license");
            assertTrue(shown.contains("Edition: Free edition") && shown.contains("Status: key refused")
                    && shown.contains("Reason: " + FORGED_REASON) && shown.contains("Key: " + LicenseKey.mask(forged)), shown);

            // The JVM property comes before license.yml.
            System.setProperty("shadowcontrol.license", "abc");
            // The property is JVM-wide. It is cleared in finally so a failed assertion cannot
            // leave it set for the later refreshes here or for other tests in the same JVM.
            try {
                String refreshed = run.run("sc license refresh");
                assertTrue(refreshed.contains("Licence read again. Edition: Free edition"), refreshed);
                assertTrue(refreshed.contains("The licence key from the JVM property -Dshadowcontrol.license is not in force"), refreshed);
                // abc is malformed, so the stored reason key is the one mapped to MALFORMED, not
                // the signature reason left by license.yml.
                assertEquals(LicenseService.reasonKeyOf(LicenseKey.Status.MALFORMED), run.core().license().reasonKey());
            } finally {
                System.clearProperty("shadowcontrol.license");
            }

            // licenses.yml is read when license.yml has no key.
            StandinRun.write(root, DATA + "license.yml", "# no key\n");
            // With license.yml reduced to a comment and the property cleared, the next source read
            // is licenses.yml. Its entry holds the forged key, so the state becomes REFUSED.
            StandinRun.write(root, DATA + "licenses.yml", "shadowcontrol: \"" + forged + "\"\n");
            assertTrue(run.run("sc license refresh").contains("The licence key from licenses.yml is not in force"));
            assertEquals(LicenseService.State.REFUSED, run.core().license().state());

            // With no key in any source, refresh falls back to the no-key status.
            Files.delete(root.resolve(DATA + "licenses.yml"));
            run.run("sc license refresh");
            assertTrue(run.run("sc license").contains("Status: no key"));
        }
    }

    @Test
    void claimAsksTheLicenceServerAndReportsItsRefusal(@TempDir Path root) throws Exception {
        try (HttpStandins standins = HttpStandins.start(0, root.resolve("repo"))) {
            // The port the HTTP server reports is written into the licence server address before
            // the start. The repository is turned off, leaving the licence server as the only HTTP
            // target.
            StandinRun.write(root, DATA + "config.yml", "license:\n  server: \"http://127.0.0.1:" + standins.port() + "/license/\"\n"
                    + "repository:\n  mode: OFF\n");
            try (StandinRun run = StandinRun.start(root)) {
                // The claim answers at once with a waiting line, and the refusal arrives later and
                // is awaited. The server-side log shows the request arrived and was answered 403.
                assertTrue(run.run("sc license claim 1234").contains("Asking the licence server..."));
                assertTrue(run.await("The licence server refused the code: this licence server stand-in issues no keys (code 1234)", 5),
                        run.server.output());
                assertTrue(standins.log().contains("[license] claim for code 1234: 403"));
                assertTrue(run.run("sc license claim").contains("Usage"));
                assertFalse(run.core().license().isPremium());
            }
        }
    }
}
