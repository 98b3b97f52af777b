/*
 * Drives the assistant command and the status report on a started server and checks that, in the
 * Free edition, a question gets the Premium message while reset and usage replies still work. It
 * also checks that the status report lists its settings without the assistant becoming ready. Each
 * test runs in its own temporary root, so nothing carries over between them.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 20-21: the assistant is Premium; its status still shows. */
class AssistantJobsTest {

    /**
     * The question's reply is awaited rather than read from what run returns. The RESET and bare
     * forms are checked directly in the run result.
     */
    @Test
    void shadowaiGivesThePremiumMessageAndResets(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            run.run("join Alex");
            run.run("as Alex shadowai hello");
            assertTrue(run.await("[chat -> Alex] The assistant is part of the Premium edition.", 3), run.server.output());
            assertTrue(run.run("as Alex shadowai RESET").contains("[chat -> Alex] The assistant has forgotten your conversation."));
            assertTrue(run.run("as Alex shadowai").contains("[chat -> Alex] Ask the assistant: /shadowai <question>"));
            // A refused question is not counted against the day's allowance.
            assertTrue(run.run("sc ai").contains("Questions today: 0 / 400"));
        }
    }

    @Test
    void aiShowsStatusProviderTopicsQuestionsAndSpend(@TempDir Path root) throws Exception {
        // An installed ShadowEssentials makes its pack one of the active topics.
        Files.createDirectories(root.resolve("plugins"));
        // A jar holding only a plugin.yml with a name, version and main is enough for the plug-in
        // to count as installed. That adds its pack to the active topics.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.resolve("plugins/ShadowEssentials.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write("name: ShadowEssentials\nversion: 2.0.0\nmain: none.Main\n".getBytes(StandardCharsets.UTF_8));
        }
        StandinRun.write(root, "plugins/ShadowControl/config.yml", "ai:\n  openai:\n    api-key: \"sk-test\"\n");
        try (StandinRun run = StandinRun.start(root)) {
            String shown = run.run("sc ai");
            for (String line : new String[] {"Status: Premium edition only", "Provider: openai", "Model: gpt-4o-mini",
                    "Topics: 2 of 2 active", "Questions today: 0 / 400", "Spent today: 0.000 / 5.00", "Open requests: 0"}) {
                assertTrue(shown.contains(line), line + " in\n" + shown);
            }
            // The report can show a provider, model and limits taken from config, yet ready stays
            // false: the assistant itself is Premium only.
            assertFalse(run.core().ai().ready());
        }
    }
}
