/*
 * Runs the plugin on a StandinRun test server to check MessageService. Chat text follows each
 * player's locale file, and keys missing there come from en_US. Placeholders passed at the call
 * site override the standard tags. Players join and send commands through run.run, and the
 * transcript it returns is searched for the expected chat line.
 */
package net.lorletix.control.core.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.kyori.adventure.text.Component;
import net.lorletix.control.StandinRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageServiceTest {

    @Test
    void playersReadTheirLanguageWithFallbacks(@TempDir Path root) throws Exception {
        // Written before the start, this German file holds only help-header.
        StandinRun.write(root, "plugins/ShadowControl/lang/de_DE.yml", "command:\n  help-header: \"<gold>Befehle\"\n");
        try (StandinRun run = StandinRun.start(root)) {
            // Each line joins a player with a locale and op rights.
            run.run("join Ann it_IT op");
            run.run("join Gian it_CH op");
            run.run("join Hans de_DE op");
            run.run("join Fay fr_FR op");
            // An unknown sub-command gives the help, in the player's language.
            assertTrue(run.run("as Ann sc bogus").contains("[chat -> Ann] ShadowControl - comandi"));
            // it_CH gets the same Italian text as it_IT.
            assertTrue(run.run("as Gian sc help").contains("[chat -> Gian] ShadowControl - comandi"));
            // A key missing from the player's file comes from en_US.
            String german = run.run("as Hans sc help");
            assertTrue(german.contains("[chat -> Hans] Befehle") && german.contains("/sctrl list - list the suite plugins"), german);
            // No fr_FR file exists here, so the English text is used.
            assertTrue(run.run("as Fay sc help").contains("[chat -> Fay] ShadowControl - commands"));
            // A null player reads as en_US.
            assertEquals("en_US", run.core().messages().localeTagOf(null));
        }
    }

    @Test
    void callSitePlaceholdersWinOverStandardTags(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            MessageService messages = run.core().messages();
            // The call-site values replace <b>, <i> and <c>, which would otherwise be formatting
            // tags. <label> is not passed, yet it still gives sctrl.
            assertEquals("1|2|3|4|sctrl", messages.plain(messages.parse("<b>|<i>|<c>|<key>|<label>",
                    "b", "1", "i", "2", "c", "3", "key", "4")));
            // A Component value goes in as it is, so its text "<red>" shows literally.
            assertEquals("Status: <red>", messages.text(null, "info.line", "key", "Status", "value", Component.text("<red>")));
            // A String value is MiniMessage; a key found nowhere shows as itself.
            assertEquals("x", messages.plain(messages.parse("<v>", "v", "<red>x")));
            assertEquals("no.such.key", messages.text(null, "no.such.key"));
        }
    }
}
