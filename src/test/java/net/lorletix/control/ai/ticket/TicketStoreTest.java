/*
 * Checks that TicketStore.load copes with a damaged tickets.yml. Two tickets are opened, then the
 * file is cut before ticket 2 and ticket 1's player field is altered. A fresh store loaded from
 * the same core must skip ticket 1 with a console warning, hold no tickets, and still give the
 * next ticket number 3.
 */
package net.lorletix.control.ai.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.control.StandinRun;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TicketStoreTest {

    @Test
    void loadSkipsABrokenTicketAndGivesNoNumberTwice(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            run.run("join Alex");
            TicketStore store = run.core().tickets();
            store.open(run.server.getPlayerExact("Alex"), "question", "summary");
            store.open(run.server.getPlayerExact("Alex"), "second", "");
            // Ticket 2 removed by hand and ticket 1 broken: 2 is not given again, 1 is skipped.
            Path file = root.resolve("plugins/ShadowControl/tickets.yml");
            String text = Files.readString(file);
            // substring keeps everything before ticket 2's key, and replace alters the player
            // value in what remains.
            text = text.substring(0, text.indexOf("  '2':")).replace("player: ", "player: x");
            Files.writeString(file, text);
            TicketStore loaded = new TicketStore(run.core());
            loaded.load();
            assertTrue(run.server.output().contains("tickets.yml: ticket 1 is unreadable and was skipped."));
            assertEquals(0, loaded.all().size());
            // Numbering goes on at 3 although no ticket loaded, so neither 1 nor 2 is handed out
            // again.
            assertEquals(3, loaded.open(run.server.getPlayerExact("Alex"), "third", "").id());
        }
    }
}
