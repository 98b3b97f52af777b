package net.lorletix.control.ai.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorletix.control.StandinRun;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TicketStoreTest {

    @Test
    void openLimitCountsOnlyThePlayersWaitingTickets(@TempDir Path root) throws Exception {
        StandinRun.write(root, "plugins/ShadowControl/config.yml", "tickets:\n  max-open-per-player: 1\n");
        try (StandinRun run = StandinRun.start(root)) {
            run.run("join Alex");
            run.run("join Bea");
            Player alex = run.server.getPlayerExact("Alex");
            TicketStore store = run.core().tickets();
            Ticket first = store.open(alex, "lost items", "Items lost");
            store.claim(first, "Op");
            assertNull(store.open(alex, "again", ""), "a taken ticket still waits");
            assertNotNull(store.open(run.server.getPlayerExact("Bea"), "mine", ""));
            store.answer(first, "Op", "Found them");
            assertEquals(3, store.open(alex, "next", "").id());
            assertEquals(2, store.pendingCount());
            assertEquals(2, store.unclaimedCount());
        }
    }

    @Test
    void changesKeepWhatTheyShouldAndSurviveLoading(@TempDir Path root) throws Exception {
        try (StandinRun run = StandinRun.start(root)) {
            run.run("join Alex");
            TicketStore store = run.core().tickets();
            Ticket stale = store.open(run.server.getPlayerExact("Alex"), "question", "summary");
            store.claim(stale, "Op");
            store.answer(stale, "Op", "the answer");
            // Applied to the stored ticket, not the stale copy: the claim stays.
            store.close(stale, "Mod");
            Ticket closed = store.get(1);
            assertEquals(Ticket.Status.CLOSED, closed.status());
            assertEquals("Op", closed.claimedBy());
            assertEquals("Mod", closed.handledBy());
            assertEquals("the answer", closed.answer());
            store.reopen(closed);
            Ticket reopened = store.get(1);
            assertTrue(!reopened.claimed() && !reopened.handled() && reopened.answer().equals("the answer"));

            store.open(run.server.getPlayerExact("Alex"), "second", "");
            // Ticket 2 removed by hand and ticket 1 broken: 2 is not given again, 1 is skipped.
            Path file = root.resolve("plugins/ShadowControl/tickets.yml");
            String text = Files.readString(file);
            text = text.substring(0, text.indexOf("  '2':")).replace("player: ", "player: x");
            Files.writeString(file, text);
            TicketStore loaded = new TicketStore(run.core());
            loaded.load();
            assertTrue(run.server.output().contains("tickets.yml: ticket 1 is unreadable and was skipped."));
            assertEquals(0, loaded.all().size());
            assertEquals(3, loaded.open(run.server.getPlayerExact("Alex"), "third", "").id());
        }
    }
}
