/*
 * Covers restart countdowns, simulations, delays and cancels, a player's confirmation, the
 * start-loop setup, the allow-restart switch, the next-restart output and placeholders. It also
 * covers the task list and its saved switches, the automation menu, and the Free edition's refusal
 * to run scheduled work. Each test writes config.yml and automation.yml through the local start
 * helper before the server starts. Heard records the restart events in firing order and can cancel
 * a scheduled restart through its veto flag.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lorletix.control.api.event.ServerRestartEvent;
import net.lorletix.control.api.event.ServerRestartScheduleEvent;
import net.lorletix.control.api.event.ServerRestartWarningEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 22-27: /sc restart, /nextrestart, /sc tasks, /sc automation, Premium rules, placeholders. */
class RestartJobsTest {

    /** A plug-in listening to the restart events, as another plug-in would. */
    public static final class Heard implements Listener {
        /**
         * A concurrent list, because the test reads it while the countdown may still be adding
         * events.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * When true, schedule events are cancelled. It is volatile so a change made by the test is
         * seen by whichever thread fires the event.
         */
        volatile boolean veto;

        /**
         * Each handler records its event as a short string; the schedule handler also applies the
         * veto.
         */
        @EventHandler public void on(ServerRestartScheduleEvent e) { events.add("schedule " + e.getOrigin()); e.setCancelled(veto); }
        @EventHandler public void on(ServerRestartWarningEvent e) { events.add("warning " + e.getSecondsLeft()); }
        @EventHandler public void on(ServerRestartEvent e) { events.add("restart " + e.getMethod() + " " + e.isSimulated()); }
    }

    /**
     * Both files exist before the start, so the first load reads them. Besides the repository
     * mode, allow-restart is the only config setting changed.
     */
    private static StandinRun start(Path root, boolean allowRestart, String automation) throws Exception {
        StandinRun.write(root, "plugins/ShadowControl/config.yml",
                "repository:\n  mode: OFF\nupdates:\n  allow-restart: " + allowRestart + "\n");
        StandinRun.write(root, "plugins/ShadowControl/automation.yml", automation);
        return StandinRun.start(root);
    }

    /**
     * Other tests append countdown, schedule, rule and task sections to this text, so it ends with
     * a newline.
     */
    private static final String STOP = "restart:\n  method: STOP\n";

    @Test
    void restartInCountsDownWithItsWarningsAndStopsTheServer(@TempDir Path root) throws Exception {
        // Chat warns at 2 seconds, the title at 1 second and the boss bar from 1 minute, so a 3
        // second countdown passes every channel.
        try (StandinRun run = start(root, true, STOP
                + "  countdown:\n    chat: [2s]\n    title: [1s]\n    bossbar: {from: 1m}\n")) {
            // Registered after the start, so only events from the commands below are recorded.
            Heard heard = new Heard();
            run.server.getPluginManager().registerEvents(heard, run.server.plugin());
            run.run("join Bob en_US op");
            // soon is not a duration, so only the usage is printed and nothing is scheduled.
            assertTrue(run.run("sc restart in soon").contains("Usage: /sctrl restart in <time> [reason]"));
            assertTrue(run.run("sc restart in 3s test").contains("Restart in 3 seconds"));
            // The countdown ends by stopping the server, so the test waits for the clean-stop line
            // before reading the output.
            assertTrue(run.await("ShadowControl stopped cleanly.", 8), run.server.output());
            assertTrue(run.server.stopped() && run.server.output().contains("[server] shutdown"));
            String out = run.server.output();
            assertTrue(out.contains("[chat -> Bob] The server restarts in 3 seconds: test"), out);
            assertTrue(out.contains("[chat -> Bob] The server restarts in 2 seconds: test"), out);
            assertTrue(out.contains("[title -> Bob] Restart in 1 second | test"), out);
            assertTrue(out.contains("[bossbar -> Bob] Restart in"), out);
            assertTrue(out.contains("Restarting now: test. Method STOP."), out);
            assertTrue(out.contains("[kick -> Bob] The server is restarting."), out);
            // Two warnings, at 2 and then 1 seconds, come between the schedule and the final
            // event. The final event reports method STOP and not simulated.
            assertEquals(List.of("schedule COMMAND", "warning 2", "warning 1", "restart STOP false"), heard.events);
        }
        // The next start knows it follows that restart, not a crash.
        try (StandinRun again = StandinRun.start(root)) {
            // A fresh start in the same root reads what the stop left behind and reports the
            // restart's origin and method instead of a crash.
            assertTrue(again.server.output().contains("Restarted by COMMAND (STOP)"), again.server.output());
            assertTrue(again.run("sc restart").contains("Last start: restarted by COMMAND"));
        }
    }

    @Test
    void simulateRestartsNothingCancelAndDelayAct(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true, STOP)) {
            Heard heard = new Heard();
            run.server.getPluginManager().registerEvents(heard, run.server.plugin());
            // A simulation fires the restart event marked simulated, yet the server keeps running.
            assertTrue(run.run("sc restart simulate 2s").contains("Simulation started: a restart in 2 seconds"));
            assertTrue(run.await("Simulation over.", 5), run.server.output());
            assertFalse(run.server.stopped());
            assertTrue(heard.events.contains("restart STOP true"), heard.events.toString());

            // delay needs both a duration and a planned restart; both refusals come before any
            // restart exists.
            assertTrue(run.run("sc restart delay nope").contains("Usage: /sctrl restart delay <time>"));
            assertTrue(run.run("sc restart delay 1m").contains("No restart is planned."));
            // With the veto on, the schedule event is cancelled and no restart is left pending.
            heard.veto = true;
            assertTrue(run.run("sc restart in 30s").contains("Another plugin cancelled the restart."));
            assertFalse(run.core().automation().restartPending());
            heard.veto = false;
            run.run("sc restart in 30s");
            // A 30 second countdown delayed by 1 minute then shows 1 minute and some seconds left.
            assertTrue(run.run("sc restart delay 1m").contains("Restart delayed by 1 minute."));
            assertTrue(run.run("sc restart status").contains("Countdown running: 1 minute and"));
            assertTrue(run.run("sc restart cancel").contains("The restart has been cancelled."));
            assertTrue(run.run("sc restart cancel").contains("No restart is planned."));
            // 25:00 is no valid time. 04:00 is accepted and starts a countdown, and while that
            // runs another in is refused.
            assertTrue(run.run("sc restart at 25:00").contains("Usage: /sctrl restart at <hh:mm> [reason]"));
            assertTrue(run.run("sc restart at 04:00").contains("Restart in "));
            assertTrue(run.run("sc restart in 5s").contains("A restart countdown is already running"));
        }
    }

    @Test
    void playerConfirmsRestartAndSetupWritesTheStartLoop(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true, STOP)) {
            run.run("join Bob en_US op");
            // From a player, restart now only asks; nothing is pending until the player answers
            // ok.
            String asked = run.run("as Bob sc restart now");
            assertTrue(asked.contains("Restart the server in 10 seconds?"), asked);
            assertFalse(run.core().automation().restartPending());
            run.run("as Bob sc ok");
            assertTrue(run.core().automation().restartPending());
            // Cancelling leaves no countdown running for the setup checks that follow.
            run.run("sc restart cancel");

            String setup = run.run("sc restart setup");
            assertTrue(setup.contains("Restart setup - what this server has:"), setup);
            assertTrue(setup.contains("Method: stop"), setup);
            // From a player, writing the start loop also needs confirming. The file appears in the
            // server root only after ok, and a second write refuses because it exists.
            assertTrue(run.run("as Bob sc restart setup write").contains("Write the start loop start-loop.sh?"));
            assertFalse(Files.exists(root.resolve("start-loop.sh")));
            run.run("as Bob sc ok");
            assertTrue(Files.readString(root.resolve("start-loop.sh")).contains("while"));
            assertTrue(run.run("sc restart setup write").contains("start-loop.sh already exists"));
        }
    }

    @Test
    void allowRestartFalseRefusesEveryRestart(@TempDir Path root) throws Exception {
        // With allow-restart false, both immediate and timed restarts are refused, and the
        // overview names the setting.
        try (StandinRun run = start(root, false, STOP)) {
            String off = "Restarts from this plugin are off.";
            assertTrue(run.run("sc restart now").contains(off));
            assertTrue(run.run("sc restart in 5s").contains(off));
            assertTrue(run.run("sc restart").contains("Restarts from this plugin are off (updates.allow-restart"));
            assertFalse(run.core().automation().restartPending());
        }
    }

    @Test
    void nextRestartAndPlaceholdersWithAndWithoutARestart(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true, STOP)) {
            run.run("join Bob en_US op");
            assertTrue(run.run("nextrestart").contains("No restart is planned."));
            // The brackets show that the placeholder expands to nothing when no restart is
            // planned.
            assertTrue(run.run("papi Bob [%shadowcontrol_restart_in%]").contains("[papi -> Bob] []"));
            // Read just after a 2 minute countdown starts, a few seconds have passed. That leaves
            // 1 minute and fifty-some seconds, so the checks match only the leading digit.
            run.run("sc restart in 2m maintenance");
            String next = run.run("as Bob nextrestart");
            assertTrue(next.contains("[chat -> Bob] Next restart: ") && next.contains("(in 1 minute and 5") && next.contains("seconds) - maintenance"), next);
            String papi = run.run("papi Bob %shadowcontrol_restart_in% | %shadowcontrol_restart_reason%");
            assertTrue(papi.contains("[papi -> Bob] 1 minute and 5") && papi.contains("seconds | maintenance"), papi);
            // Stopping while the countdown shows its boss bar still stops cleanly.
            String stop = run.run("stop");
            assertTrue(stop.contains("ShadowControl stopped cleanly."), stop);
        }
    }

    /**
     * One task, due every 30 minutes by cron, that runs a single command.
     */
    private static final String TASKS = STOP + "tasks:\n  vote:\n    when: [\"cron */30 * * * *\"]\n    run: [\"say hi\"]\n";

    @Test
    void tasksListToggleRunPauseAndResume(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true, TASKS)) {
            String list = run.run("sc tasks");
            assertTrue(list.contains("Tasks (1)") && list.contains("✔ vote"), list);
            // Running a task by hand needs Premium, so its command never reaches the console.
            assertTrue(run.run("sc tasks run vote").contains("need the Premium edition"));
            assertFalse(run.server.output().contains("[chat -> CONSOLE] hi"));
            assertTrue(run.run("sc tasks run nope").contains("There is no task named nope."));
            assertTrue(run.run("sc tasks toggle vote").contains("Task vote is off."));
            assertTrue(run.run("sc tasks list").contains("✘ vote"));
            // toggle switches the one task off, and pause holds all tasks; both show in the list.
            assertTrue(run.run("sc tasks pause").contains("Scheduled tasks are paused."));
            assertTrue(run.run("sc tasks").contains("Tasks (1) paused"));
        }
        // The switch and the pause survive a restart.
        try (StandinRun run = StandinRun.start(root)) {
            // A new start without rewriting the files still shows the pause and the task's switch.
            assertTrue(run.run("sc tasks").contains("Tasks (1) paused"));
            assertTrue(run.run("sc tasks resume").contains("Scheduled tasks run again."));
            assertTrue(run.run("sc tasks toggle vote").contains("Task vote is on."));
            String list = run.run("sc tasks");
            assertTrue(list.contains("✔ vote") && !list.contains("paused"), list);
        }
    }

    @Test
    void automationMenuOpensForAnOp(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, true, TASKS)) {
            run.run("join Bob en_US op");
            run.run("as Bob sc automation");
            String menu = run.run("show Bob");
            assertTrue(menu.contains("[menu of Bob] Restarts & tasks"), menu);
            for (String item : List.of("Next restart", "Restart method", "Last start", "Restart now", "Delay by 10 minutes",
                    "Cancel or skip", "Simulate a restart", "Check the restart setup", "DYE  vote")) {
                assertTrue(menu.contains(item), item + " in\n" + menu);
            }
            // From the console, the menu command is refused because it needs a player.
            assertTrue(run.run("sc automation").contains("Only players can use this."));
        }
    }

    @Test
    void scheduledRestartsRulesAndTasksDoNotRunInFree(@TempDir Path root) throws Exception {
        // max-uptime, the empty-server rule and the health rule are set to come due within the 2.5
        // second wait below. A Free edition that ran them would print a countdown or stop the
        // server.
        try (StandinRun run = start(root, true, STOP + "  schedule: [\"every 1m\"]\n  max-uptime: 1s\n"
                + "  when-empty: {after-uptime: 1s, countdown: 1s}\n"
                + "  health: {enabled: true, tps-below: 30, for: 1s, min-uptime: 0s}\n"
                + "tasks:\n  vote:\n    when: [\"every 1m\"]\n    run: [\"say hi\"]\n")) {
            assertTrue(run.server.output().contains("Free edition: automatic restarts and scheduled commands"));
            assertTrue(run.run("nextrestart").contains("No restart is planned."));
            // In Free, the task is listed as runnable by hand only, with no next time.
            assertTrue(run.run("sc tasks").contains("vote next: by hand only"));
            run.run("wait 2.5");
            assertFalse(run.server.output().contains("Restart in "), run.server.output());
            assertFalse(run.core().automation().restartPending());
            assertFalse(run.server.stopped());
        }
    }
}
