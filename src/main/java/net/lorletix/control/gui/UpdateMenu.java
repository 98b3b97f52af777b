/*
 * Shows live progress of the update session held by core.updates(): a header with counts and
 * elapsed time, and one coloured row per item. open() starts a repeating task on the viewer's
 * entity scheduler that refreshes every 10 ticks while the session runs. The task stops when the
 * session is gone, the viewer leaves or closes the menu, or the session ends. When a session ends,
 * the task reopens the menu once so the finished title and restart hint appear, and finishedShown
 * keeps that from repeating.
 */
package net.lorletix.control.gui;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.core.gui.ItemBuilder;
import net.lorletix.control.core.gui.Menu;
import net.lorletix.control.core.gui.MenuLayout;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.core.util.TimeUtil;
import net.lorletix.control.update.UpdateSession;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The live view of the update that is running - or that just finished.
 * Refreshes twice per second for as long as it stays open.
 */
public final class UpdateMenu extends Menu {

    /**
     * Twenty-one slots: columns 2–8 of rows 2–4 in a six-row chest.
     */
    private static final int[] ROW_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private final MenuLayout layout;

    /** The repeating refresh task, while the menu is open. */
    private ScheduledTask ticker;

    /** Set once the "finished" screen has been shown for this session. */
    private boolean finishedShown;

    public UpdateMenu(ControlCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.menu("updates");
    }

    @Override
    protected Component title() {
        UpdateSession session = core.updates().session();
        // A missing session counts as not running, so it gets the done title.
        boolean running = session != null && session.running();
        return running
                ? layout.title(viewer, "lang:menu.updates.title")
                : layout.text(viewer, "title-done", "lang:menu.updates.title-done");
    }

    @Override
    protected int rows() {
        // Fixed at six rows because ROW_SLOTS and the back slot default of 49 assume a 54-slot
        // inventory.
        return 6;
    }

    @Override
    public void open() {
        super.open();
        // The timer is started after the inventory opens, so its holder check can already match
        // this menu.
        startTicker();
    }

    @Override
    public void onClose() {
        stopTicker();
    }

    private void startTicker() {
        // Cancelling first keeps a second open() from leaving two timers running.
        stopTicker();
        UpdateSession session = core.updates().session();
        // No timer is needed without a session, or when a finished session has already had its
        // finished screen shown.
        if (session == null
                || (!session.running() && finishedShown)) {
            return;
        }
        // A 10-tick delay and period means two refreshes per second at the standard 20 ticks per
        // second.
        ticker = core.scheduler().entityTimer(viewer, () -> {
            UpdateSession current = core.updates().session();
            // Comparing the top inventory's holder with this stops the task once the viewer has
            // switched to another menu.
            if (current == null || !viewer.isOnline()
                    || viewer.getOpenInventory().getTopInventory().getHolder() != this) {
                stopTicker();
                return;
            }
            if (current.running()) {
                refresh();
                return;
            }
            stopTicker();
            // Show the finished screen once, so it offers the restart.
            if (!finishedShown) {
                // The flag is set before reopening, so a later startTicker() sees the finished
                // screen as already shown and starts no timer.
                finishedShown = true;
                reopen();
            }
        }, 10L, 10L);
    }

    private void stopTicker() {
        if (ticker != null) {
            // Any exception from cancel is ignored, and the field is cleared either way so the
            // next start begins clean.
            try {
                ticker.cancel();
            } catch (Exception ignored) {
                // Already gone.
            }
            ticker = null;
        }
    }

    @Override
    protected void build() {
        fillEmpty(layout.filler());
        UpdateSession session = core.updates().session();

        if (session == null) {
            // Arrived here without a session - show the empty state.
            set(22, ItemBuilder.of(Material.BARRIER)
                    .name(text("menu.updates.none"))
                    .hideAll()
                    .build());
            backButton();
            return;
        }

        set(4, header(session));

        List<UpdateSession.Item> items = session.items();
        // With 25 items, indices 0–20 fill the slots, then the marker replaces index 20 and
        // reports 25 - 21 + 1 = 5 hidden items.
        for (int i = 0; i < ROW_SLOTS.length && i < items.size(); i++) {
            set(ROW_SLOTS[i], row(items.get(i)));
        }
        // With more items than slots, slot 34 holds a paper marker in place of the last row, which
        // then counts among the hidden items.
        if (items.size() > ROW_SLOTS.length) {
            set(34, ItemBuilder.of(Material.PAPER)
                    .name(text("menu.updates.more",
                            "n", String.valueOf(items.size() - ROW_SLOTS.length + 1)))
                    .hideAll()
                    .build());
        }

        backButton();
    }

    /**
     * While the session runs, the button shows a clock that says the update keeps going; otherwise
     * it shows the layout's back arrow. Both call back().
     */
    private void backButton() {
        UpdateSession session = core.updates().session();
        boolean running = session != null && session.running();
        set(layout.slot("back", 49), running
                ? ItemBuilder.of(Material.CLOCK).name(text("menu.updates.keep-going"))
                .lore(lines("menu.updates.keep-going-lore")).hideAll().build()
                : layout.icon("back", viewer, Material.ARROW, "lang:menu.common.back-panel", null, false),
                event -> {
                    click();
                    back();
                });
    }

    private ItemStack header(UpdateSession session) {
        List<Component> lore = new ArrayList<>(lines("menu.updates.header.counts",
                "total", String.valueOf(session.total()),
                "done", String.valueOf(session.succeeded()),
                "failed", String.valueOf(session.failed()),
                "left", String.valueOf(session.pending())));
        lore.add(Component.empty());
        lore.add(text("menu.updates.header.time", "t",
                TimeUtil.formatMillis(session.millis())));
        if (!session.running()) {
            lore.add(Component.empty());
            // The restart hint appears only when at least one item succeeded.
            lore.addAll(lines(session.succeeded() > 0
                    ? "menu.updates.header.restart"
                    : "menu.updates.header.nothing"));
        }
        return ItemBuilder.of(session.running() ? Material.CLOCK : Material.BEACON)
                .name(text(session.running()
                        ? "menu.updates.header.working"
                        : "menu.updates.header.finished"))
                .lore(lore)
                .glow(true)
                .hideAll()
                .build();
    }

    /**
     * Each phase maps to a fixed material; the name takes the phase colour, and only downloading
     * and finished items glow.
     */
    private ItemStack row(UpdateSession.Item item) {
        UpdateSession.Phase phase = item.phase();
        Material material = switch (phase) {
            case QUEUED -> Material.GRAY_DYE;
            case DOWNLOADING -> Material.YELLOW_DYE;
            case VERIFYING, STAGING -> Material.LIGHT_BLUE_DYE;
            case DONE -> Material.LIME_DYE;
            case SKIPPED -> Material.GRAY_STAINED_GLASS_PANE;
            case FAILED -> Material.RED_DYE;
        };

        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.updates.row.target", "v", item.version()));
        lore.add(text("menu.updates.row.status",
                "status", Icons.coloured(core, phase.colour(), word(phase.key()))));

        // A bar, while downloading.
        if (phase == UpdateSession.Phase.DOWNLOADING && item.total() > 0) {
            // The byte bar and sizes appear only while downloading with a positive total, so an
            // unknown size shows no bar.
            Locale locale = core.messages().locale(viewer);
            lore.add(Component.empty());
            lore.add(core.messages().parse(TextUtil.bar(item.done(), item.total(), 20)));
            lore.add(core.messages().parse(
                    "<gray><a> <dark_gray>/ <gray><b> <dark_gray>(<white><p></white>)",
                    "a", TextUtil.size(item.done(), locale),
                    "b", TextUtil.size(item.total(), locale),
                    "p", TextUtil.percent(item.done(), item.total())));
        }

        // A message - or the reason for a failure.
        String message = item.messageKey() != null
                ? word(item.messageKey(), item.messageArgs())
                : item.message();
        // Messages are hidden while downloading. The text is escaped so it is shown rather than
        // parsed as markup, then wrapped at 38 characters, red for failures and gray otherwise.
        if (!message.isEmpty() && phase != UpdateSession.Phase.DOWNLOADING) {
            lore.add(Component.empty());
            for (String part : TextUtil.wrap(TextUtil.escape(message), 38)) {
                lore.add(core.messages().parse(
                        phase == UpdateSession.Phase.FAILED ? "<red><line>" : "<gray><line>",
                        "line", part));
            }
        }

        return ItemBuilder.of(material)
                .name(core.messages().parse(phase.colour() + "<bold><name></bold>",
                        "name", item.display()))
                .lore(lore)
                .glow(phase == UpdateSession.Phase.DOWNLOADING
                        || phase == UpdateSession.Phase.DONE)
                .hideAll()
                .build();
    }

}
