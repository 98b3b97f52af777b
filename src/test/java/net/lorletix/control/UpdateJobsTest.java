/*
 * Tests the suite update commands against a repository built by SuiteJars.suite, read either from
 * a local folder or over HTTP from HttpStandins. Most tests go through checked, which writes the
 * repository config with the start-up check off, starts the server and runs one sc check. It waits
 * until two updates are found before any list, info, status or update line is sent. Update results
 * arrive as later output, so each test awaits the Updates finished line before it inspects the jar
 * staged in plugins/update. Panel tests read item slots from show output with a regex instead of
 * using fixed numbers.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lorletix.control.update.JarInspector;
import net.lorletix.control.update.SuiteJars;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HttpStandins;

/**
 * Jobs 5 to 9 and 12: the suite's list, info, status, check and update, with ShadowLobby and
 * ShadowAnnouncement 1.0.0 installed and 1.1.0 in the repository.
 */
class UpdateJobsTest {

    /**
     * This is where a finished ShadowLobby update is expected: in plugins/update, named after the
     * new version 1.1.0.
     */
    private static final String STAGED = "plugins/update/ShadowLobby-1.1.0.jar";

    /** {@link SuiteJars#suite}'s plug-ins and repository in root, repository.mode as given, and a check done. */
    private static StandinRun checked(Path root, String repository) throws Exception {
        // The installed jars and the repo folder are laid out before start, so the first check
        // sees them.
        SuiteJars.suite(root, root.resolve("repo"));
        // on-start false keeps the start-up check out of the way, so the only check is the
        // explicit sc check below; the repository text must end in a newline so that check: starts
        // on its own line.
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "repository:\n" + repository + "check:\n  on-start: false\n");
        StandinRun run = StandinRun.start(root);
        run.run("sc check");
        // The two updates are ShadowLobby and ShadowAnnouncement, each going from 1.0.0 to 1.1.0.
        assertTrue(run.await("2 update(s) available.", 5), run.server.output());
        return run;
    }

    private static StandinRun checkedLocal(Path root) throws Exception {
        // In LOCAL mode the repository is read straight from root/repo.
        return checked(root, "  mode: LOCAL\n  folder: " + root.resolve("repo") + "\n");
    }

    /** The slot of the item whose "show" line ends in the pattern given. */
    private static String slot(String shown, String item) {
        // (?m) makes ^ and $ match at each line; the item text is itself a regex, e.g.
        // WRITTEN_BOOK  .* matches any book line, and group 1 is the slot number that leads the
        // line.
        Matcher line = Pattern.compile("(?m)^\\s*(\\d+) " + item + "$").matcher(shown);
        assertTrue(line.find(), shown);
        return line.group(1);
    }

    @Test
    void listShowsEveryProductWithStatusAndVersions(@TempDir Path root) throws Exception {
        try (StandinRun run = checkedLocal(root)) {
            String list = run.run("sc list");
            // Five products in all: three are installed (two behind, ShadowControl current), and
            // any product not installed shows dashes for both versions.
            assertTrue(list.contains("Shadow suite (5 plugins)"), list);
            assertTrue(list.contains("- ShadowLobby update available (1.0.0 → 1.1.0)"), list);
            assertTrue(list.contains("- ShadowAnnouncement update available (1.0.0 → 1.1.0)"), list);
            assertTrue(list.contains("- ShadowEssentials not installed (- → -)"), list);
            assertTrue(list.contains("3 installed, 2 to update."), list);
        }
    }

    @Test
    void infoShowsOneProductAndRefusesUnknownOrMissingIds(@TempDir Path root) throws Exception {
        try (StandinRun run = checkedLocal(root)) {
            // The lower-case id shadowlobby finds ShadowLobby.
            String info = run.run("sc info shadowlobby");
            for (String line : new String[] {"Status: update available", "Installed version: 1.0.0", "Latest version: 1.1.0",
                    "Running: yes", "File: ShadowLobby-1.0.0.jar", "- New in ShadowLobby 1.1.0"}) {
                assertTrue(info.contains(line), info);
            }
            assertTrue(run.run("sc info nosuch").contains("Unknown plugin: nosuch."));
            assertTrue(run.run("sc info").contains("Usage: /sctrl info <plugin>"));
        }
    }

    @Test
    void statusShowsRepositoryLastCheckAndCounts(@TempDir Path root) throws Exception {
        try (StandinRun run = checkedLocal(root)) {
            // Once one update is staged, To update drops to 1 and Waiting for restart rises to 1,
            // while Installed stays at 3.
            run.run("sc update shadowlobby");
            assertTrue(run.await("Updates finished: 1 ready", 5), run.server.output());
            String status = run.run("sc status");
            for (String line : new String[] {"Repository: " + root.resolve("repo"), "Last check: just now",
                    "Installed: 3", "To update: 1", "Waiting for restart: 1"}) {
                assertTrue(status.contains(line), status);
            }
            // A successful check leaves no Last error line.
            assertFalse(status.contains("Last error"), status);
        }
    }

    @Test
    void checkAndUpdateWorkOverHttp(@TempDir Path root) throws Exception {
        // HttpStandins starts first so that its port can go into the repository url;
        // try-with-resources closes them in reverse order, the server before HTTP.
        try (HttpStandins http = HttpStandins.start(0, root.resolve("repo"));
             StandinRun run = checked(root, "  mode: HTTP\n  url: http://127.0.0.1:" + http.port() + "/repo/suite.json\n")) {
            assertTrue(run.run("sc status").contains("Repository: http://127.0.0.1:" + http.port() + "/repo/suite.json"));
            run.run("sc update shadowlobby");
            assertTrue(run.await("Updates finished: 1 ready, 0 failed.", 5), run.server.output());
            // The access log shows that the jar was fetched over HTTP with status 200.
            assertTrue(http.log().toString().contains("GET /repo/ShadowLobby-1.1.0.jar 200"), http.log().toString());
            assertTrue(Files.isRegularFile(root.resolve(STAGED)));
        }
    }

    @Test
    void aBrokenRepositoryGivesItsError(@TempDir Path root) throws Exception {
        // A JSON object cut off after its first key makes suite.json unreadable; SuiteJars is not
        // used here, so the check can only end in this read error.
        StandinRun.write(root, "repo/suite.json", "{\"plugins\": {");
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "repository:\n  mode: LOCAL\n  folder: " + root.resolve("repo") + "\ncheck:\n  on-start: false\n");
        try (StandinRun run = StandinRun.start(root)) {
            run.run("sc check");
            // The expected text stops at the open parenthesis, so whatever detail follows it is
            // not pinned down.
            assertTrue(run.await("The update check failed: the update list could not be read (", 5), run.server.output());
            assertTrue(run.run("sc status").contains("Last error: the update list could not be read ("));
        }
    }

    @Test
    void consoleUpdateStagesTheJarAndRefusesWhatItCannot(@TempDir Path root) throws Exception {
        try (StandinRun run = checkedLocal(root)) {
            run.run("sc update shadowlobby");
            assertTrue(run.await("Updates finished: 1 ready, 0 failed.", 5), run.server.output());
            // JarInspector reads the staged jar's own name and version, so the file is checked by
            // its content and not only by its name.
            JarInspector.JarInfo staged = JarInspector.read(root.resolve(STAGED));
            assertTrue(staged != null && staged.name().equals("ShadowLobby") && staged.version().raw().equals("1.1.0"));

            // The ShadowAnnouncement update is refused on its checksum, counted as failed, and
            // leaves no staged file.
            run.run("sc update shadowannouncement");
            assertTrue(run.await("Updates finished: 0 ready, 1 failed.", 5), run.server.output());
            assertTrue(run.server.output().contains("Update refused for ShadowAnnouncement: the checksum of the file does not match"));
            assertFalse(Files.exists(root.resolve("plugins/update/ShadowAnnouncement-1.1.0.jar")));

            // Each of these refusals comes back in the console line's own output, without waiting.
            assertTrue(run.run("sc update nosuch").contains("Unknown plugin: nosuch."));
            assertTrue(run.run("sc update shadowessentials").contains("ShadowEssentials is not installed on this server."));
            assertTrue(run.run("sc update shadowcontrol").contains("ShadowControl is already up to date."));
        }
    }

    @Test
    void updatingTwoAtOnceIsPremium(@TempDir Path root) throws Exception {
        try (StandinRun run = checkedLocal(root)) {
            // sc update all asks for several updates at once and is refused before anything is
            // staged.
            String all = run.run("sc update all");
            assertTrue(all.contains("Updating several plugins at once needs the Premium edition."), all);
            assertFalse(Files.exists(root.resolve(STAGED)));
        }
    }

    @Test
    void aPlayerConfirmsTheUpdateAndThePanelShowsTheProducts(@TempDir Path root) throws Exception {
        try (StandinRun run = checkedLocal(root)) {
            run.run("join Alex op");
            // For a player the update first asks for confirmation, and nothing is staged until sc
            // ok.
            String asked = run.run("as Alex sc update shadowlobby");
            assertTrue(asked.contains("Update ShadowLobby?") && asked.contains("1.0.0 → 1.1.0"), asked);
            assertFalse(Files.exists(root.resolve(STAGED)));
            run.run("as Alex sc ok");
            assertTrue(run.await("[chat -> Alex] Updates finished: 1 ready, 0 failed.", 5), run.server.output());
            assertTrue(Files.isRegularFile(root.resolve(STAGED)));

            run.run("as Alex sc");
            // sc opens the suite panel; the menu title is awaited before show lists the panel's
            // items.
            assertTrue(run.await("[menu -> Alex] Shadow suite", 5), run.server.output());
            String panel = run.run("show Alex");
            // The panel shows one product still behind and the staged one waiting for restart.
            assertTrue(panel.contains("Status: update available") && panel.contains("Status: waiting for restart"), panel);
            // Clicking ShadowAnnouncement's slot opens its page, and that page's book item prints
            // the changelog to chat.
            run.run("click Alex " + slot(panel, "\\S+  ShadowAnnouncement"));
            String changelog = run.run("click Alex " + slot(run.run("show Alex"), "WRITTEN_BOOK  .*"));
            assertTrue(changelog.contains("[chat -> Alex] - New in ShadowAnnouncement 1.1.0"), changelog);
        }
    }

    @Test
    void theStartCheckFindsUpdatesButTheJoinNoticeIsPremium(@TempDir Path root) throws Exception {
        // The config has no check: on-start setting here; the start-up check must announce two
        // updates within 8 seconds.
        SuiteJars.suite(root, root.resolve("repo"));
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "repository:\n  mode: LOCAL\n  folder: " + root.resolve("repo") + "\n");
        try (StandinRun run = StandinRun.start(root)) {
            assertTrue(run.await("2 updates available. Open the panel with /sc", 8), run.server.output());
            run.run("join Alex op");
            // The wait line lets 2.5 seconds pass after the join, and no update notice reaches the
            // player in that time.
            run.run("wait 2.5");
            assertFalse(run.server.output().contains("update(s) for the Shadow suite"), run.server.output());
        }
    }
}
