/*
 * Drives the inventory panel, chat confirmations and tab completion as an op player against a
 * local repository built in the temporary root. The shared start writes an installed jar, a newer
 * one in the repository and a manifest of 31 products, then runs a check and waits for exactly one
 * update before any test acts. Menu clicks go through click, which pauses after each one so the
 * next click is not throttled. The numbers passed to it are fixed slot positions in the menus the
 * tests open.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.control.update.SuiteJars;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 10, 11 and 13: the panel, the chat confirmation and tab completion, as an op player. */
class PanelTest {

    /**
     * ShadowEssentials 1.0.0 installed, 1.1.0 in a local repository whose manifest also names 30
     * more products, so the suite menu has two pages. Then an op player, a check and, if asked,
     * the panel open.
     */
    private static StandinRun start(Path root, boolean panel) throws Exception {
        // The installed copy is 1.0.0 and the repository copy 1.1.0, which gives the single update
        // the check below waits for.
        SuiteJars.jar(root.resolve("plugins/ShadowEssentials.jar"), "ShadowEssentials", "1.0.0");
        SuiteJars.jar(root.resolve("repo/se.jar"), "ShadowEssentials", "1.1.0");
        // The changelog entry contains markup. It is expected later, exactly as written, in the
        // menu text.
        StringBuilder manifest = new StringBuilder("{\"plugins\": {\"shadowessentials\": {\"version\": \"1.1.0\", \"file\": \"se.jar\","
                + " \"changelog\": [\"Faster <b>homes</b>\"]}");
        // All 30 extras name x.jar, which is never written. They only fill the catalogue so it
        // needs a second page, and they are never installed.
        for (int i = 0; i < 30; i++) manifest.append(", \"extra").append(i).append("\": {\"display\": \"Extra ").append(i)
                .append("\", \"version\": \"1.0.0\", \"file\": \"x.jar\"}");
        StandinRun.write(root, "repo/suite.json", manifest + "}}");
        // on-start false keeps the start from running a check of its own, so the explicit sc check
        // below is the one awaited.
        StandinRun.write(root, "plugins/ShadowControl/config.yml", "repository:\n  mode: LOCAL\n  folder: \""
                + root.resolve("repo") + "\"\ncheck:\n  on-start: false\n");
        StandinRun run = StandinRun.start(root);
        // The caller's try-with-resources never receives the run if a step fails here. It is
        // therefore closed before the failure is rethrown.
        try {
            run.run("join Op en_US op");
            run.run("sc check");
            assertTrue(run.await("1 update(s) available", 5));
            if (panel) {
                run.run("as Op sc");
                assertTrue(run.await("[menu -> Op] Shadow suite", 5));
            }
            return run;
        } catch (AssertionError | RuntimeException failed) {
            run.close();
            throw failed;
        }
    }

    /** A click, then the pause Menu's 100 ms throttle asks for; gives what the click printed. */
    private static String click(StandinRun run, int slot) {
        String out = run.run("click Op " + slot);
        // A 0.2 second wait is longer than the 100 ms throttle, so the following click is taken.
        run.run("wait 0.2");
        return out;
    }

    @Test
    void suiteMenuPagesFiltersAndOpensItsMenus(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true)) {
            String first = run.run("show Op");
            // 35 plugins and a Next page arrow at slot 53 show that the catalogue spills onto a
            // second page.
            assertTrue(first.contains("Catalogue: 35 plugins") && first.contains("Update all (1)")
                    && first.contains("- Faster <b>homes</b>") && first.contains("53 ARROW  Next page"), first);
            click(run, 53);
            String second = run.run("show Op");
            // Extra 0 is matched together with its line end, so only an item line ending in that
            // name counts as the first page still showing.
            assertTrue(second.contains("Extra 29") && second.contains("45 ARROW  Previous page") && !second.contains("Extra 0\n"), second);
            // Back to page one, then slot 46 switches the filter to installed products, which
            // hides every extra.
            click(run, 45);
            click(run, 46);
            String installed = run.run("show Op");
            assertTrue(installed.contains("Showing: installed") && !installed.contains("Extra"), installed);
            // Filler stays put: MenuManager cancels the click.
            assertFalse(click(run, 0).contains("would move"));

            // Slot 48 starts a new check, whose result is announced in chat and awaited.
            click(run, 48);
            assertTrue(run.await("[chat -> Op] 1 update(s) available", 5));

            // With the installed filter on, slot 10 holds the one installed product.
            assertTrue(click(run, 10).contains("[menu -> Op] ShadowEssentials"));
            String product = run.run("show Op");
            assertTrue(product.contains("From 1.0.0 to 1.1.0.") && product.contains("Jar: ShadowEssentials.jar"), product);
            // Slot 19 opens the confirmation, 15 in it leads back to the product menu, and 40
            // there goes up to the suite menu.
            assertTrue(click(run, 19).contains("[menu -> Op] Are you sure?"));
            assertTrue(click(run, 15).contains("[menu -> Op] ShadowEssentials"));
            assertTrue(click(run, 40).contains("[menu -> Op] Shadow suite"));
            assertTrue(click(run, 51).contains("[menu -> Op] Status"));
            assertTrue(run.run("show Op").contains("Licence: Free edition"));
            // From the status menu, slot 31 asks before reloading, and 15 leads back to the status
            // menu.
            assertTrue(click(run, 31).contains("[menu -> Op] Are you sure?"));
            assertTrue(run.run("show Op").contains("13 PAPER  Reload the configuration?"));
            assertTrue(click(run, 15).contains("[menu -> Op] Status"));
            assertTrue(click(run, 40).contains("[menu -> Op] Shadow suite"));
            assertTrue(click(run, 47).contains("[menu -> Op] Restarts & tasks"));
            assertTrue(click(run, 49).contains("[menu -> Op] Shadow suite"));
            // Slot 52 closes the menu, so show reports that none is open.
            click(run, 52);
            assertTrue(run.run("show Op").contains("[menu of Op] none"));
        }
    }

    @Test
    void updateAllConfirmsStagesAndShowsTheProgress(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true)) {
            // Update all asks first and lists each change. Slot 11 confirms, after which the new
            // jar is staged under plugins/update with its version in the file name.
            assertTrue(click(run, 49).contains("[menu -> Op] Are you sure?"));
            assertTrue(run.run("show Op").contains("ShadowEssentials 1.0.0 → 1.1.0"));
            click(run, 11);
            assertTrue(run.await("[menu -> Op] Updates done", 5));
            assertTrue(run.run("show Op").contains("Status: ready for restart"));
            assertTrue(Files.isRegularFile(root.resolve("plugins/update/ShadowEssentials-1.1.0.jar")));
            assertTrue(click(run, 49).contains("[menu -> Op] Shadow suite"));
            assertTrue(run.run("show Op").contains("Waiting for restart: 1"));
            // Slot 50 asks for a restart, which this config's restart setting refuses.
            assertTrue(click(run, 50).contains("Restarts from this plugin are off."));
        }
    }

    @Test
    void chatQuestionIsAnsweredOnce(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, false)) {
            // Each question carries its id in the click command. Answering no prints nothing
            // beyond the echoed command, and that question then has nothing left to confirm.
            assertTrue(run.run("as Op sc update shadowessentials").contains("[click: /sctrl ok 1]"));
            assertEquals("> as Op sc no 1\n", run.run("as Op sc no 1"));
            assertTrue(run.run("as Op sc ok 1").contains("There is nothing to confirm."));
            run.run("as Op sc update shadowessentials");
            // A newer question replaces the open one: its id no longer answers.
            assertTrue(run.run("as Op sc update all").contains("[click: /sctrl ok 3]"));
            assertTrue(run.run("as Op sc ok 2").contains("There is nothing to confirm."));
            assertTrue(run.run("as Op sc ok").contains("Staged ShadowEssentials 1.1.0"));
            assertTrue(run.run("as Op sc ok 3").contains("There is nothing to confirm."));
        }
    }

    @Test
    void tabCompletesForOpsAndHidesFromOthers(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, false)) {
            // A trailing space lists the next argument's choices; a partial word narrows them to
            // matches, here reload and restart.
            assertTrue(run.run("tab Op sc ").contains("[tab -> Op] gui, status, check, update, reload, list, info,"));
            assertTrue(run.run("tab Op sc re").contains("[tab -> Op] reload, restart\n"));
            assertTrue(run.run("tab Op sc update ").contains("[tab -> Op] all, shadowessentials\n"));
            assertTrue(run.run("tab Op sc info extra2").contains("[tab -> Op] extra2, extra20, extra21,"));
            // The console gets completions too, here the times offered after restart at.
            assertTrue(run.run("tab console sc restart at ").contains("04:00, 05:00, 06:00"));
            run.run("join Ann");
            // A player without any permission gets no completions at all.
            assertTrue(run.run("tab Ann sc ").contains("[tab -> Ann] (none)"));
        }
    }

    @Test
    void playerWithoutThePermissionIsRefused(@TempDir Path root) throws Exception {
        // A plain start with no repository is enough, since only permissions are checked.
        try (StandinRun run = StandinRun.start(root)) {
            run.run("join Ann");
            // Paper hides a command from a sender its canUse refuses, as ShadowCommand asks.
            assertTrue(run.run("as Ann sc reload").contains("Unknown or incomplete command"));
            // With only the command permission, the player reaches the command but is refused
            // reload, and the refusal names the permission it lacks.
            run.run("join Bob en_US shadowcontrol.command");
            assertTrue(run.run("as Bob sc reload")
                    .contains("[chat -> Bob] You do not have permission to do this (shadowcontrol.reload)."));
        }
    }
}
