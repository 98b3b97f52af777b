/*
 * Lists every ticket from the ticket store in a six-row paginated grid and opens a per-ticket
 * Detail menu when a row is clicked. Row icons are built from each Ticket record's status,
 * timestamps, claim and headline. Detail keeps only the ticket id and reloads the ticket from the
 * store on every build, so each refresh shows the latest state. Its buttons call claim, release,
 * answer, close and reopen on the store and then either refresh or route through a ConfirmMenu. A
 * reply must first be drafted through the AI service before it can be sent. The static status,
 * stamp and deliver helpers serve both the list and the detail view.
 */
package net.lorletix.control.ai.ticket;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.ai.AiService;
import net.lorletix.control.core.gui.ConfirmMenu;
import net.lorletix.control.core.gui.ItemBuilder;
import net.lorletix.control.core.gui.Menu;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.gui.Icons;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Tickets, colour-coded by status, paginated. Each row opens a detail menu
 * to claim, draft a reply, send it, close or reopen the ticket.
 */
public final class TicketMenu extends Menu {

    /**
     * Twenty-one slots in three rows of seven, starting at slot 10. In the nine-wide inventory
     * this skips the outer columns, so one page holds 21 tickets.
     */
    private static final int[] SLOTS = {10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34 };

    /**
     * Zero-based page index. It survives refresh() and is clamped in build when tickets disappear.
     */
    private int page;

    public TicketMenu(ControlCore core, Player viewer) { super(core, viewer); }

    @Override
    protected Component title() { return text("menu.tickets.title"); }

    @Override
    protected int rows() { return 6; }

    @Override
    protected void build() {
        fillEmpty(glass());
        // Every ticket in every status is shown, in the order the store's all() returns them.
        List<Ticket> all = core.tickets().all();
        int perPage = SLOTS.length;
        // This is the index of the last page, not a page count. Java division truncates, so 0
        // tickets give (0-1)/21 = 0, 21 tickets give 20/21 = 0 and 22 tickets give 21/21 = 1.
        int pages = Math.max(0, (all.size() - 1) / perPage);
        // If the list shrank while the viewer was on a later page, fall back to the last page that
        // still exists.
        page = Math.min(page, pages);

        set(4, summary(all));

        // With no tickets the loop below places nothing, so slot 22 in the middle of the grid
        // shows the empty notice instead.
        if (all.isEmpty()) {
            set(22, ItemBuilder.of(Material.LIME_STAINED_GLASS_PANE)
                    .name(text("menu.tickets.empty-name"))
                    .lore(lines("menu.tickets.empty-lore"))
                    .hideAll().build());
        }

        for (int i = 0; i < perPage; i++) {
            // The absolute list index for this slot. For example, page 1 and slot position 0 give
            // 1 * 21 + 0 = 21, the 22nd ticket.
            int index = page * perPage + i;
            if (index >= all.size()) break;
            Ticket ticket = all.get(index);
            set(SLOTS[i], icon(ticket), event -> {
                click();
                // Only the id is passed, so Detail looks the ticket up again itself. parent(this)
                // lets its back button return to this list.
                new Detail(core, viewer, ticket.id()).parent(this).open();
            });
        }

        if (page > 0) set(45, ItemBuilder.of(Material.ARROW).name(text("menu.common.previous")).hideAll().build(),
                event -> { page--; click(); refresh(); });
        // A next arrow appears only while a later page exists. At 22 tickets, pages is 1, so page
        // 0 shows it and page 1 does not.
        if (page < pages) set(53, ItemBuilder.of(Material.ARROW).name(text("menu.common.next")).hideAll().build(),
                event -> { page++; click(); refresh(); });

        set(49, ItemBuilder.of(Material.BARRIER).name(text("menu.common.close")).hideAll().build(),
                event -> close());
    }

    private ItemStack summary(List<Ticket> all) {
        // The taken figure is derived as pendingCount minus unclaimedCount. For example, 5 pending
        // with 2 unclaimed gives 3 taken.
        int open = core.tickets().unclaimedCount();
        int waiting = core.tickets().pendingCount();
        List<Component> lore = new ArrayList<>(lines("menu.tickets.summary.counts",
                "open", String.valueOf(open),
                "taken", String.valueOf(waiting - open),
                "total", String.valueOf(all.size())));
        lore.add(Component.empty());
        lore.addAll(lines("menu.tickets.summary.hint"));
        // The summary becomes a glowing writable book only while at least one unclaimed ticket
        // exists.
        return ItemBuilder.of(open > 0 ? Material.WRITABLE_BOOK : Material.BOOK)
                .name(text("menu.tickets.summary.name"))
                .lore(lore).glow(open > 0).hideAll().build();
    }

    private ItemStack icon(Ticket ticket) {
        List<Component> lore = new ArrayList<>();
        // Status and creation time always appear. The taken-by and marked-by lines appear only
        // when the record holds a non-blank name.
        lore.add(text("menu.tickets.row.status", "status", status(core, viewer, ticket)));
        lore.add(text("menu.tickets.row.when", "t", stamp(core, viewer, ticket.createdAt())));
        if (ticket.claimed())
            lore.add(text("menu.tickets.row.taken-by", "s", TextUtil.escape(ticket.claimedBy())));
        if (ticket.handled())
            lore.add(text("menu.tickets.row.marked-by", "s", TextUtil.escape(ticket.handledBy())));
        lore.add(Component.empty());
        // what the ticket is about, wrapped so the row reads at a glance
        for (String line : TextUtil.wrap(TextUtil.escape(ticket.headline()), 36))
            lore.add(core.messages().parse("<white><line>", "line", line));
        lore.add(Component.empty());
        lore.add(text("menu.tickets.row.click"));

        // An exhaustive switch over the four statuses with no default. A new Status constant will
        // not compile until a case is added here.
        Material material = switch (ticket.status()) {
            case OPEN -> Material.ORANGE_DYE;
            case TAKEN -> Material.YELLOW_DYE;
            case ANSWERED -> Material.LIME_DYE;
            case CLOSED -> Material.GRAY_DYE;
        };
        // The name uses the status colour with the bold id and player name. Only OPEN tickets
        // glow, which marks the ones nobody holds.
        return ItemBuilder.of(material)
                .name(core.messages().parse(ticket.status().colour()
                                + "<bold>#<id> <name></bold>",
                        "id", String.valueOf(ticket.id()),
                        "name", ticket.playerName()))
                .lore(lore).glow(ticket.status() == Ticket.Status.OPEN).hideAll().build();
    }

    /** The ticket's status word in its colour. */
    static Component status(ControlCore core, CommandSender viewer, Ticket ticket) {
        // The word comes from the ticket-status.<label> message key in the viewer's messages and
        // is wrapped in that status's colour.
        return Icons.coloured(core, ticket.status().colour(),
                core.messages().text(viewer, ticket.status().key()));
    }

    /**
     * One moment in the viewer's {@code date-time} pattern, in the server's timezone;
     * {@code "-"} when it never happened.
     */
    static String stamp(ControlCore core, CommandSender viewer, long epochMillis) {
        // Ticket uses 0 for claimedAt and handledAt when the step has not happened, so any value
        // of zero or below prints as a dash.
        if (epochMillis <= 0L) return "-";
        return core.messages().formatTime(viewer, "date-time",
                Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /** Hands a reply to its writer, line by line, if they are online. */
    public static void deliver(ControlCore core, Ticket ticket, String reply) {
        Player player = Bukkit.getPlayer(ticket.player());
        // For an offline player nothing is sent and nothing is queued here. The reply reaches them
        // only through what the store keeps.
        if (player == null) return;
        core.messages().send(player, "ticket.reply-header", "id", String.valueOf(ticket.id()));
        // Sends a header carrying the ticket id, then one message per non-blank line of the reply,
        // each line escaped.
        for (String line : reply.split("\n")) {
            if (!line.isBlank()) core.messages().send(player, "ticket.reply-line", "line", TextUtil.escape(line));
        }
    }

    /** One ticket, with the whole message and every way to end it. */
    public static final class Detail extends Menu {

        /**
         * The ticket is not held; ticket() fetches it by this id each time, which may yield null
         * once the ticket is gone.
         */
        private final int id;

        /** The drafted reply, null until one is asked for. */
        private String draft;

        public Detail(ControlCore core, Player viewer, int id) {
            super(core, viewer);
            this.id = id;
        }

        private Ticket ticket() {
            return core.tickets().get(id);
        }

        @Override
        protected Component title() {
            return text("menu.tickets.detail.title", "id", String.valueOf(id));
        }

        @Override
        protected int rows() {
            return 5;
        }

        @Override
        protected void build() {
            fillEmpty(glass());
            Ticket ticket = ticket();
            // A ticket that has vanished from the store gets a notice and a back button only, with
            // no actions on it.
            if (ticket == null) {
                set(22, ItemBuilder.of(Material.BARRIER)
                        .name(text("menu.tickets.detail.gone"))
                        .hideAll().build());
                set(40, backItem(), event -> back());
                return;
            }

            set(4, header(ticket));

            set(19, claimItem(ticket), event -> onClaim(ticket));
            set(21, draftItem(), event -> onDraft(ticket));
            set(23, sendItem(ticket), event -> onSend(ticket));
            set(25, doneItem(ticket), event -> onDone(ticket));

            set(31, playerItem(ticket));

            set(40, backItem(), event -> {
                click();
                back();
            });
        }

        private ItemStack backItem() {
            return ItemBuilder.of(Material.ARROW)
                    .name(text("menu.common.back-list"))
                    .hideAll().build();
        }

        private ItemStack header(Ticket ticket) {
            List<Component> lore = new ArrayList<>();
            lore.add(text("menu.tickets.detail.from", "p", ticket.playerName()));
            lore.add(text("menu.tickets.row.when", "t", stamp(core, viewer, ticket.createdAt())));
            lore.add(text("menu.tickets.row.status", "status", status(core, viewer, ticket)));
            if (ticket.claimed())
                lore.add(text("menu.tickets.detail.taken-by", "s", TextUtil.escape(ticket.claimedBy()),
                        "t", stamp(core, viewer, ticket.claimedAt())));
            if (ticket.handled())
                lore.add(text("menu.tickets.detail.marked-by", "s", TextUtil.escape(ticket.handledBy()),
                        "t", stamp(core, viewer, ticket.handledAt())));
            lore.add(Component.empty());
            lore.add(text("menu.tickets.detail.words"));
            // the message itself, wrapped
            for (String line : TextUtil.wrap(TextUtil.escape(ticket.question()), 38))
                lore.add(core.messages().parse("<gray><line>", "line", line));
            if (ticket.summary() != null && !ticket.summary().isBlank()) {
                lore.add(Component.empty());
                lore.add(text("menu.tickets.detail.summary"));
                for (String line : TextUtil.wrap(TextUtil.escape(ticket.summary()), 38))
                    lore.add(core.messages().parse("<dark_gray><line>", "line", line));
            }
            if (ticket.answer() != null && !ticket.answer().isBlank()) {
                lore.add(Component.empty());
                lore.add(text("menu.tickets.detail.answer"));
                for (String line : TextUtil.wrap(TextUtil.escape(ticket.answer()), 38))
                    lore.add(core.messages().parse("<gray><line>", "line", line));
            }
            return ItemBuilder.of(Material.PAPER)
                    .name(core.messages().parse("<white><bold>#<id></bold>", "id", String.valueOf(ticket.id())))
                    .lore(lore).hideAll().build();
        }

        private ItemStack claimItem(Ticket ticket) {
            List<Component> lore = new ArrayList<>();
            // Ownership is decided by comparing claimedBy with the viewer's current name, not
            // their UUID. This gives three states: free, mine or held by someone else.
            boolean mine = ticket.claimed() && ticket.claimedBy().equals(viewer.getName());
            if (!ticket.claimed()) {
                return ItemBuilder.of(Material.NAME_TAG)
                        .name(text("menu.tickets.claim.free-name"))
                        .lore(lines("menu.tickets.claim.free-lore")).glow(true).hideAll().build();
            }
            if (mine) {
                return ItemBuilder.of(Material.LIME_DYE).name(text("menu.tickets.claim.mine-name"))
                        .lore(lines("menu.tickets.claim.mine-lore",
                                "t", stamp(core, viewer, ticket.claimedAt())))
                        .hideAll().build();
            }
            lore.addAll(lines("menu.tickets.claim.other-lore",
                    "s", TextUtil.escape(ticket.claimedBy()), "t", stamp(core, viewer, ticket.claimedAt())));
            return ItemBuilder.of(Material.YELLOW_DYE)
                    .name(text("menu.tickets.claim.other-name", "s", TextUtil.escape(ticket.claimedBy())))
                    .lore(lore).hideAll().build();
        }

        private ItemStack draftItem() {
            List<Component> lore = new ArrayList<>();
            // Without a draft the button explains how to ask for one. With a draft it shows the
            // wrapped text so it can be read before sending.
            if (draft == null) {
                lore.addAll(lines("menu.tickets.draft.lore"));
            } else {
                // the draft itself, so it can be read before it is sent
                lore.add(text("menu.tickets.draft.header"));
                for (String line : TextUtil.wrap(TextUtil.escape(draft), 38))
                    lore.add(core.messages().parse("<gray><line>", "line", line));
                lore.add(Component.empty());
                lore.add(text("menu.tickets.draft.again"));
            }
            return ItemBuilder.of(Material.WRITABLE_BOOK)
                    .name(text("menu.tickets.draft.name"))
                    .lore(lore).hideAll().build();
        }

        private ItemStack sendItem(Ticket ticket) {
            List<Component> lore = new ArrayList<>();
            // The online check is made when the menu is built, so it may be stale by the time send
            // is clicked.
            boolean online = Bukkit.getPlayer(ticket.player()) != null;
            // With no draft the button is greyed out. onSend checks the draft again and rejects
            // the click.
            if (draft == null) {
                return ItemBuilder.of(Material.GRAY_CONCRETE)
                        .name(text("menu.tickets.send.off-name"))
                        .lore(lines("menu.tickets.send.off-lore", "id", String.valueOf(ticket.id())))
                        .hideAll().build();
            }
            lore.add(text("menu.tickets.send.to", "p", ticket.playerName()));
            lore.add(text("menu.tickets.send.online", "v",
                    online ? Icons.coloured(core, "<green>", word("info.value.affirmative"))
                            : Icons.coloured(core, "<red>", word("menu.tickets.send.offline"))));
            lore.add(Component.empty());
            lore.addAll(lines("menu.tickets.send.lore"));
            return ItemBuilder.of(Material.LIME_CONCRETE)
                    .name(text("menu.tickets.send.name"))
                    .lore(lore).glow(true).hideAll().build();
        }

        private ItemStack doneItem(Ticket ticket) {
            List<Component> lore = new ArrayList<>();
            // OPEN and TAKEN tickets get a close button. ANSWERED and CLOSED tickets get a reopen
            // button in that slot instead.
            if (ticket.pending()) {
                return ItemBuilder.of(Material.RED_CONCRETE)
                        .name(text("menu.tickets.done.name"))
                        .lore(lines("menu.tickets.done.lore")).hideAll().build();
            }
            lore.addAll(lines("menu.tickets.reopen.lore"));
            return ItemBuilder.of(Material.ORANGE_CONCRETE)
                    .name(text("menu.tickets.reopen.name"))
                    .lore(lore).hideAll().build();
        }

        private ItemStack playerItem(Ticket ticket) {
            Player player = Bukkit.getPlayer(ticket.player());
            List<Component> lore = new ArrayList<>();
            lore.add(text("menu.tickets.player.name-line", "p", ticket.playerName()));
            lore.add(text("menu.tickets.send.online", "v",
                    Icons.coloured(core, player != null ? "<green>" : "<red>",
                            word(player != null ? "info.value.affirmative" : "info.value.negative"))));
            // The world line is only available while the player is online.
            if (player != null)
                lore.add(text("menu.tickets.player.world", "w", player.getWorld().getName()));
            return ItemBuilder.of(Material.PLAYER_HEAD)
                    .name(text("menu.tickets.player.name"))
                    .lore(lore).hideAll().build();
        }

        private void onClaim(Ticket ticket) {
            click();
            // A free ticket is claimed at once, a ticket the viewer holds is released, and anyone
            // else's ticket goes through a confirmation before it is taken over.
            if (!ticket.claimed()) {
                core.tickets().claim(ticket, viewer.getName());
                core.messages().send(viewer, "ticket.claimed", "id", String.valueOf(ticket.id()));
                refresh();
                return;
            }
            if (ticket.claimedBy().equals(viewer.getName())) {
                core.tickets().release(ticket);
                core.messages().send(viewer, "ticket.released", "id", String.valueOf(ticket.id()));
                refresh();
                return;
            }
            // The ConfirmMenu gets the take-over action and this::open. The action claims the
            // ticket under the viewer's name, replacing the previous holder.
            new ConfirmMenu(core, viewer,
                    text("menu.tickets.confirm-take.question", "s", TextUtil.escape(ticket.claimedBy())),
                    lines("menu.tickets.confirm-take.details"),
                    () -> {
                        core.tickets().claim(ticket, viewer.getName());
                        core.messages().send(viewer, "ticket.claimed", "id", String.valueOf(ticket.id()));
                    },
                    this::open).parent(this).open();
        }

        private void onDraft(Ticket ticket) {
            // When the AI service is not ready, no request is made and the viewer sees the
            // not-configured message.
            if (!core.ai().ready()) {
                error();
                core.messages().send(viewer, "ai.not-configured");
                return;
            }
            click();
            core.messages().send(viewer, "ticket.drafting");
            // The player's question is quoted verbatim into the prompt. The prompt asks for a
            // reply in the player's language and forbids promising refunds, rollbacks or
            // punishments.
            String ask = "A player wrote this to the staff: \"" + ticket.question()
                    + "\". Write a short, kind reply to send them, in the same language "
                    + "they wrote in, explaining what they can do now and what the staff "
                    + "will do. Do not promise refunds, rollbacks or punishments: a person "
                    + "decides those.";
            // The reply comes back through a callback. An error key is sent to the viewer together
            // with the seconds left on their AI budget. Otherwise the reply becomes the draft and
            // the menu is rebuilt to show it.
            core.ai().ask(viewer, ask, AiService.Mode.ASSISTANT, outcome -> {
                if (outcome.errorKey() != null) {
                    core.messages().send(viewer, outcome.errorKey(),
                            "seconds", String.valueOf(core.ai().budget().waitLeft(viewer.getUniqueId())));
                    return;
                }
                draft = outcome.reply();
                refresh();
            });
        }

        private void onSend(Ticket ticket) {
            if (draft == null) {
                error();
                return;
            }
            click();
            // The order matters: the answer is first recorded in the store under the viewer's
            // name, then pushed to the player if online, then confirmed to the viewer. The draft
            // stays set afterwards.
            core.tickets().answer(ticket, viewer.getName(), draft);
            TicketMenu.deliver(core, ticket, draft);
            core.messages().send(viewer, "ticket.sent", "id", String.valueOf(ticket.id()),
                    "player", ticket.playerName());
            refresh();
        }

        private void onDone(Ticket ticket) {
            click();
            // Reopening a finished ticket happens at once without confirmation. Closing a pending
            // ticket goes through a ConfirmMenu whose action closes it under the viewer's name.
            if (!ticket.pending()) {
                core.tickets().reopen(ticket);
                refresh();
                return;
            }
            new ConfirmMenu(core, viewer,
                    text("menu.tickets.confirm-done.question", "id", String.valueOf(ticket.id())),
                    lines("menu.tickets.confirm-done.details"),
                    () -> {
                        core.tickets().close(ticket, viewer.getName());
                        core.messages().send(viewer, "ticket.done", "id", String.valueOf(ticket.id()));
                    },
                    this::open).parent(this).open();
        }
    }
}
