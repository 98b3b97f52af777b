/*
 * Feeds YAML text through AutomationSettings.read and checks the parsed fields, the problem list
 * and anythingAutomatic. Valid input must yield no problems and normalised values. Each bad value
 * must be reported once while its field keeps the default. Only complete, enabled triggers count
 * as automatic.
 */
package net.lorletix.control.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class AutomationSettingsTest {

    /**
     * Loads from a string rather than a file, so each case can state its YAML inline.
     */
    private static AutomationSettings read(String yaml) throws Exception {
        YamlConfiguration file = new YamlConfiguration();
        file.loadFromString(yaml);
        return AutomationSettings.read(file);
    }

    @Test
    void goodValuesAreRead() throws Exception {
        AutomationSettings s = read("""
                timezone: Europe/Rome
                restart:
                  method: stop
                  schedule: ["daily 04:00", "every 6h"]
                  max-uptime: 1d
                  when-empty: {after-uptime: 2h, window: "02:00-06:00", countdown: 10}
                  postpone: {if-players-above: 20, by: 0s}
                  countdown: {chat: [5m, 30s], title: [10s], bossbar: {from: 2m}}
                  before: {1m: ["/save-all", " "], 10s: [say bye]}
                tasks:
                  vote:
                    when: ["cron */30 * * * *"]
                    run: ["say hi", "broadcast: /vote now"]
                    missed: run-once
                """);
        // Lengths such as 1d, 2h and 10s are read, and so is a bare number such as the when-empty
        // countdown of 10, which becomes 10 seconds; the lowercase method name still matches.
        assertEquals(List.of(), s.problems());
        assertEquals(ZoneId.of("Europe/Rome"), s.zone);
        assertFalse(s.zoneFromSystem);
        assertEquals(MethodResolver.Method.STOP, s.method);
        assertEquals(2, s.schedule.size());
        assertEquals(Duration.ofDays(1), s.maxUptime);
        assertEquals(Duration.ofSeconds(10), s.emptyCountdown);
        // A postpone.by of 0s leaves the 15-minute default in place without adding a problem.
        assertEquals(Duration.ofMinutes(15), s.postponeBy);
        // Chat and title marks merge into one descending list in seconds: 5m, 30s and 10s become
        // 300, 30 and 10.
        assertEquals(List.of(300L, 30L, 10L), s.countdown.marks());
        assertEquals(120, s.countdown.bossbarFrom());
        // 1m becomes key 60, the leading slash of "/save-all" is dropped and the blank entry " "
        // vanishes without a report.
        assertEquals(Map.of(60L, List.of("save-all"), 10L, List.of("say bye")), s.before);
        TaskSpec vote = s.tasks.get("vote");
        assertEquals(TaskSpec.Missed.RUN_ONCE, vote.missed());
        // A broadcast keeps its leading slash, unlike the console line before it.
        assertEquals(new TaskSpec.Action(TaskSpec.Action.Kind.BROADCAST, "/vote now"), vote.actions().get(1));
        assertTrue(s.anythingAutomatic());
    }

    @Test
    void badValuesKeepTheirDefaultAndAreReported() throws Exception {
        AutomationSettings s = read("""
                timezone: Mars/Olympus
                restart:
                  method: reboot
                  schedule: ["daily 05:00", "daily 25:00"]
                  max-uptime: soon
                  when-empty: {window: "2am-6am"}
                  countdown: {chat: [0s, 1m], use-shadowannouncement: maybe}
                  before: {later: [save-all]}
                tasks:
                  vote:
                    when: ["cron 61 * * * *"]
                    run: ["say hi"]
                    missed: sometimes
                  empty:
                    when: ["daily 03:00"]
                    run: ["say: "]
                """);
        List<String> problems = s.problems();
        for (String part : List.of("timezone = Mars/Olympus", "restart.method = reboot", "restart.schedule: 'daily 25:00'",
                "restart.max-uptime = soon", "restart.when-empty.window:", "restart.countdown.chat = 0s",
                "use-shadowannouncement = MAYBE", "restart.before.later", "tasks.vote.when:", "tasks.vote.missed = sometimes",
                "tasks.empty.run:", "tasks.empty: nothing to run")) {
            assertTrue(problems.stream().anyMatch(p -> p.contains(part)), part + " in " + problems);
        }
        // Exactly twelve problems means nothing is reported twice; the "empty" task alone accounts
        // for two, one for its bad run line and one for being left with nothing to run.
        assertEquals(12, problems.size(), problems.toString());
        assertEquals(ZoneId.systemDefault(), s.zone);
        assertEquals(MethodResolver.Method.AUTO, s.method);
        // The valid "daily 05:00" survives beside the refused "daily 25:00".
        assertEquals(1, s.schedule.size());
        assertEquals(Duration.ZERO, s.maxUptime);
        assertTrue(s.emptyWindow.always());
        // Only the 1m chat mark is kept: the 0s mark is refused and no other mark is added.
        assertEquals(List.of(60L), s.countdown.marks());
        // The refused MAYBE leaves the announcement setting at AUTO.
        assertEquals("AUTO", s.countdown.announcement());
        // A task without a trigger is kept to run by hand; one with nothing to run is dropped.
        assertEquals(List.of("vote"), List.copyOf(s.tasks.keySet()));
        assertTrue(s.tasks.get("vote").triggers().isEmpty());
    }

    @Test
    void whatCountsAsAutomatic() throws Exception {
        AutomationSettings none = read("enabled: true\n");
        assertFalse(none.anythingAutomatic());
        // With no restart section, the default before list holds save-all at 60 s.
        assertEquals(Map.of(60L, List.of("save-all")), none.before);
        // Once a restart section is written, that default save-all at 60 s is no longer added.
        assertFalse(read("restart: {method: STOP}\n").before.containsKey(60L));
        // A task with no when list can only be run by hand, so it is not automatic.
        assertFalse(read("tasks: {vote: {run: [say hi]}}\n").anythingAutomatic());
        assertFalse(read("tasks: {vote: {enabled: false, when: [daily 03:00], run: [say hi]}}\n").anythingAutomatic());
        assertTrue(read("tasks: {vote: {when: [daily 03:00], run: [say hi]}}\n").anythingAutomatic());
        // Health checks alone are enough to make the setup automatic.
        assertTrue(read("restart: {health: {enabled: true}}\n").anythingAutomatic());
        // Either the restart switch or the global switch turns a schedule off.
        assertFalse(read("restart: {enabled: false, schedule: [daily 03:00]}\n").anythingAutomatic());
        assertFalse(read("enabled: false\nrestart: {schedule: [daily 03:00]}\n").anythingAutomatic());
        // A when-empty window alone plans nothing, so it does not count.
        assertFalse(read("restart: {when-empty: {window: \"02:00-06:00\"}}\n").anythingAutomatic());
    }
}
