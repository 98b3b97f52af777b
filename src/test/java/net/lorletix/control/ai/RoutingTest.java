/*
 * Checks Routing without a server. parse reads the router's reply into a kind, a text or pack ids,
 * using only the first line, and falls back on anything it cannot read. guess picks a pack from
 * keywords alone. system builds the router prompt. PromptPack covers reading a pack file and
 * forming its index line. Two fixed packs, CONTROL and ESSENTIALS, serve every case.
 */
package net.lorletix.control.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How a question picks its packs, behind the Premium check of AiService.ask. */
class RoutingTest {

    /**
     * CONTROL's blank keyword and its line with no leading slash show that blanks are ignored and
     * only slash commands give names, so commandNames yields just /sc.
     */
    private static final PromptPack CONTROL = new PromptPack("shadowcontrol", "ShadowControl", "Updates",
            List.of("restart", " "), List.of("/sc restart now - restarts", "not a command"), "");
    private static final PromptPack ESSENTIALS = new PromptPack("shadowessentials", "ShadowEssentials", "Base",
            List.of("kits"), List.of(), "");
    private static final List<PromptPack> PACKS = List.of(CONTROL, ESSENTIALS);

    @Test
    void parsesTheRoutersOneLine() {
        assertEquals(Routing.Kind.GENERAL, Routing.parse("general\nbecause", PACKS).kind());
        // Kind words match in any case, and a colon or dash after them is dropped along with the
        // surrounding spaces.
        Routing staff = Routing.parse("STAFF: Alex lost his items\nmore", PACKS);
        assertEquals(Routing.Kind.STAFF, staff.kind());
        assertEquals("Alex lost his items", staff.text());
        Routing unclear = Routing.parse("UNCLEAR - Which home?", PACKS);
        assertEquals("Which home?", unclear.text());
        assertFalse(unclear.fallback());
        // Pack ids are lower-cased, listed once each and kept in order; unknown names such as
        // ghost and x are dropped, and commas or spaces both separate names.
        assertEquals(List.of("shadowcontrol", "shadowessentials"),
                Routing.parse("PACKS: ShadowControl, shadowcontrol ghost,shadowessentials, x", PACKS).packIds());
        // Null, blank text, a PACKS line with no known pack, and text placed before the keyword
        // all fall back.
        for (String bad : new String[] {null, " ", "PACKS ghost", "Sure! PACKS shadowcontrol"}) {
            assertTrue(Routing.parse(bad, PACKS).fallback(), String.valueOf(bad));
        }
        // With no index, STAFF not allowed and no language, the prompt shows (none), asks for
        // English and offers no STAFF line.
        String prompt = Routing.system("", false, null);
        assertTrue(prompt.contains("(none)") && prompt.contains("written in English"));
        assertFalse(prompt.contains("\nSTAFF "));
        // With STAFF allowed and a language given, the STAFF line asks for its summary in that
        // language.
        assertTrue(Routing.system(CONTROL.indexLine() + "\n", true, "Italian").contains("STAFF <one sentence summary, in Italian>"));
    }

    @Test
    void guessesAPackOnlyWhenOneIsNamed(@TempDir Path dir) throws Exception {
        // A guess needs exactly one pack named, in any case: two packs or none give null.
        assertEquals(List.of("shadowessentials"), Routing.guess("Where do I get KITS?", PACKS).packIds());
        assertNull(Routing.guess("restart after kits", PACKS));
        assertNull(Routing.guess("how do I fly", PACKS));
        assertEquals(List.of("/sc"), CONTROL.commandNames());

        Path file = dir.resolve("pack.yml");
        // The id is trimmed and lower-cased; indexLine joins the id, the summary and the keywords.
        Files.writeString(file, "id: ' MyPack '\nplugin: MyPack\nsummary: Homes\nkeywords: [home]\n");
        PromptPack read = PromptPack.read(file.toFile());
        assertEquals("mypack", read.id());
        assertEquals("mypack - Homes (home)", read.indexLine());
        // A file without a summary is not a pack, so read returns null.
        Files.writeString(file, "id: nosummary\nplugin: X\n");
        assertNull(PromptPack.read(file.toFile()));
    }
}
