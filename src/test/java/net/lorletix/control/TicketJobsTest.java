/*
 * Drives the ticket feature through console lines on a running server and checks the results both
 * in chat output and through run.core().tickets(). The shared start helper writes the per-player
 * open-ticket limit, joins Alex and has him file ticket #1, so every test begins with that ticket
 * open. One test covers the /helpstaff usage line and the limit, one covers the sctrl ticket
 * subcommands and what survives a restart, and one covers the paged ticket menu driven by show and
 * click lines. Menu clicks go through a helper that sleeps first, so clicks must run one after
 * another.
 */
package net.lorletix.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.lorletix.control.ai.ticket.Ticket;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 18-19: help requests become staff tickets, handled by command and by menu. */
class TicketJobsTest {

    /**
     * The config is written before start so the server finds it there; maxOpen sets
     * tickets.max-open-per-player, e.g. 1 makes Alex's second request get refused.
     */
    private static StandinRun start(Path root, int maxOpen) throws Exception {
        StandinRun.write(root, "plugins/ShadowControl/config.yml", "tickets:\n  max-open-per-player: " + maxOpen + "\n");
        StandinRun run = StandinRun.start(root);
        run.run("join Alex");
        run.run("as Alex helpstaff my items vanished");
        // The confirmation is awaited for up to 3 seconds, so it may arrive after the console line
        // has returned.
        assertTrue(run.await("[chat -> Alex] Your request went to the staff as ticket #1.", 3), run.server.output());
        return run;
    }

    /** A menu ignores clicks closer than 100 ms, as a hand never makes them. */
    private static String click(StandinRun run, int slot) throws InterruptedException {
        // 110 ms is just over the 100 ms gap, so two clicks in a row are never dropped; the cost
        // is a short delay on each click.
        Thread.sleep(110);
        return run.run("click Op " + slot);
    }

    @Test
    void helpstaffOpensATicketGivesTheUsageAndRefusesTooMany(@TempDir Path root) throws Exception {
        // With a limit of 1, the ticket #1 opened by the start helper already fills Alex's
        // allowance.
        try (StandinRun run = start(root, 1)) {
            assertEquals("my items vanished", run.core().tickets().get(1).question());
            // A request made only of spaces opens no ticket and gives the usage line instead.
            assertTrue(run.run("as Alex helpstaff   ").contains("[chat -> Alex] Ask for help: /helpstaff <request>"));
            run.run("as Alex helpstaff where is my house");
            assertTrue(run.await("[chat -> Alex] You already have open requests.", 3), run.server.output());
            // Still one ticket: neither the blank request nor the refused one was stored.
            assertEquals(1, run.core().tickets().all().size());
        }
    }

    @Test
    void ticketCommandsAnswerClaimCloseReopenAndSurviveARestart(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, 3)) {
            // Answering tells Alex in chat, confirms to the console and marks the ticket ANSWERED.
            String answered = run.run("sc ticket answer 1 Look in your ender chest");
            assertTrue(answered.contains("[chat -> Alex] The staff answered your request #1:\n[chat -> Alex] Look in your ender chest"), answered);
            assertTrue(answered.contains("Answer to ticket #1 sent to Alex."));
            assertEquals(Ticket.Status.ANSWERED, run.core().tickets().get(1).status());
            assertTrue(run.run("sc ticket claim 1").contains("You took ticket #1."));
            // A claim made from the console records CONSOLE as the claimant.
            assertEquals("CONSOLE", run.core().tickets().get(1).claimedBy());
            assertTrue(run.run("sc ticket done 1").contains("Ticket #1 closed."));
            assertEquals(Ticket.Status.CLOSED, run.core().tickets().get(1).status());
            assertTrue(run.run("sc ticket reopen 1").contains("Ticket #1 reopened."));
            // An unknown number and a missing answer text are each refused with their own message.
            assertTrue(run.run("sc ticket answer 9 hello").contains("There is no ticket #9."));
            assertTrue(run.run("sc ticket answer 1").contains("Usage: /sctrl ticket answer <number> <text>"));
        }
        // A second server on the same root reads the tickets back: the reopened ticket is OPEN,
        // its answer text is kept, and sc ai counts one open request.
        try (StandinRun again = StandinRun.start(root)) {
            Ticket ticket = again.core().tickets().get(1);
            assertEquals(Ticket.Status.OPEN, ticket.status());
            assertEquals("Look in your ender chest", ticket.answer());
            assertTrue(again.run("sc ai").contains("Open requests: 1"));
        }
    }

    @Test
    void ticketMenuListsPagesShowsADetailAndActs(@TempDir Path root) throws Exception {
        try (StandinRun run = start(root, 30)) {
            Player alex = run.server.getPlayerExact("Alex");
            // Tickets 2 to 22 are added directly, making 22 in all, so the list runs past one
            // page: the first page starts with #22 in slot 10 and holds no #1, and slot 53 turns
            // to the page that starts with #1.
            for (int i = 2; i <= 22; i++) run.core().tickets().open(alex, "question " + i, "");
            run.run("join Op en_US op");
            run.run("as Op sc tickets");
            String first = run.run("show Op");
            assertTrue(first.contains("10 ORANGE_DYE  #22 Alex") && first.contains("53 ARROW  Next page"), first);
            assertFalse(first.contains("#1 Alex"), first);
            click(run, 53);
            assertTrue(run.run("show Op").contains("10 ORANGE_DYE  #1 Alex"));

            // Slot 10 on the second page opens ticket #1's detail view.
            click(run, 10);
            String detail = run.run("show Op");
            assertTrue(detail.contains("Ticket #1") && detail.contains("my items vanished") && detail.contains("Take this ticket"), detail);
            // Slot 19 toggles the claim: the first click takes the ticket and the second lets it
            // go.
            assertTrue(click(run, 19).contains("You took ticket #1."));
            assertTrue(click(run, 19).contains("You let go of ticket #1."));
            // Drafting is the assistant's work: Premium, so nothing is asked.
            String draft = click(run, 21);
            assertFalse(draft.contains("drafting"), draft);
            assertTrue(draft.contains("[sound -> Op] BLOCK_NOTE_BLOCK_BASS"), draft);
            // Slot 25 does not close the ticket at once; it opens a confirmation, where slot 11
            // closes it.
            click(run, 25);
            assertTrue(run.run("show Op").contains("Close ticket #1?"));
            assertTrue(click(run, 11).contains("Ticket #1 closed."));
            assertEquals(Ticket.Status.CLOSED, run.core().tickets().get(1).status());

            // The menu is opened afresh and the same path (next page, then slot 10) leads back to
            // #1, whose slot 25 now reads Reopen and sets the ticket OPEN again.
            run.run("as Op sc tickets");
            click(run, 53);
            click(run, 10);
            assertTrue(run.run("show Op").contains("25 ORANGE_CONCRETE  Reopen"));
            click(run, 25);
            assertEquals(Ticket.Status.OPEN, run.core().tickets().get(1).status());
        }
    }
}
