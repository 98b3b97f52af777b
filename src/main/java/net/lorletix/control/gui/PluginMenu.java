/*
 * Shows the detail view for one plugin, looked up by id in the update service's snapshot every
 * time the menu needs it, so the title and items reflect the latest check. The build step lays
 * down the filler, then the header card (the detailed lore from Icons), then four buttons whose
 * look depends on the plugin's status. If the plugin has left the snapshot, only a barrier and the
 * back button are shown. Clicks either open a ConfirmMenu before updating or cancelling a staged
 * update, run the plugin's command on the viewer's entity scheduler, or print the changelog to
 * chat. Slot positions and some icons come from the "plugin" menu layout, with the numbers passed
 * to slot() as defaults.
 */
package net.lorletix.control.gui;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.core.gui.ConfirmMenu;
import net.lorletix.control.core.gui.ItemBuilder;
import net.lorletix.control.core.gui.Menu;
import net.lorletix.control.core.gui.MenuLayout;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.Status;
import net.lorletix.control.update.Release;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The detail view for one plugin: its card, the update button, the open button (when the plugin is
 * running and exposes a command), the jar file details and the changelog. Updating or cancelling a
 * staged update goes through a {@link ConfirmMenu} first.
 */
public final class PluginMenu extends Menu {

    /**
     * Resolves slots, rows, filler and configurable icons for this menu; the integer passed with
     * each slot name is the default used by slot().
     */
    private final MenuLayout layout;
    /**
     * Snapshot key for the plugin; the state itself is not stored, so every redraw looks it up
     * again.
     */
    private final String id;

    public PluginMenu(ControlCore core, Player viewer, String id) {
        super(core, viewer);
        this.id = id;
        this.layout = core.menu("plugin");
    }

    /**
     * Returns null when the snapshot no longer holds this id; title() then falls back to the raw
     * id and build() shows the "gone" view.
     */
    private PluginState state() {
        return core.updates().snapshot().get(id);
    }

    @Override
    protected Component title() {
        PluginState state = state();
        return layout.title(viewer, "lang:menu.plugin.title", "name",
                state == null ? id : state.entry().display(Icons.language(core, viewer)));
    }

    @Override
    protected int rows() {
        // Five rows unless the layout overrides it; the default slots below assume this size.
        return layout.rows(5);
    }

    @Override
    protected void build() {
        // Filler goes down first so every item set afterwards replaces it in its slot.
        fillEmpty(layout.filler());
        PluginState state = state();
        // Slot 22 is the centre of a five-row menu: row 2, column 4, which is 2 × 9 + 4.
        if (state == null) {
            set(22, ItemBuilder.of(Material.BARRIER).name(text("menu.plugin.gone")).hideAll().build());
            backButton();
            return;
        }

        set(layout.slot("header", 4), ItemBuilder.of(state.installed() ? state.entry().icon() : Material.GRAY_DYE)
                .name(Icons.title(core, viewer, state))
                .lore(Icons.lore(core, viewer, state, true))
                .glow(state.status() == Status.UPDATE_AVAILABLE || state.status() == Status.STAGED)
                .hideAll().build());
        set(layout.slot("update", 19), updateIcon(state), e -> onUpdate(state));
        set(layout.slot("open", 21), openIcon(state), e -> onOpen(state));
        set(layout.slot("file", 23), fileIcon(state));
        set(layout.slot("changelog", 25), changelogIcon(state), e -> onChangelog(state));
        // The click handlers above capture the state read at the start of this build, so they act
        // on that object until the menu is rebuilt.
        backButton();
    }

    /**
     * The default slot is the middle of the bottom row: 5 rows give 5 × 9 − 5 = 40, which is row
     * 4, column 4.
     */
    private void backButton() {
        set(layout.slot("back", rows() * 9 - 5),
                layout.icon("back", viewer, Material.ARROW, "lang:menu.common.back-suite", null, false),
                e -> { click(); back(); });
    }

    /** An icon named by the given phrase, with the given lore and glow and every flag hidden. */
    private ItemStack shape(Material material, String nameKey, List<Component> lore, boolean glow) {
        // Icons built here ignore the layout entirely, so only the material, name phrase, lore and
        // glow given by the caller apply.
        return ItemBuilder.of(material).name(text(nameKey)).lore(lore).glow(glow).hideAll().build();
    }

    /**
     * The update button, shaped by where the plugin stands. An available update uses the layout's
     * emerald icon; every other status gets its own coloured block.
     */
    private ItemStack updateIcon(PluginState state) {
        // A plugin that is not installed gets a grey block whose lore ends with its licence tier
        // after a blank line.
        if (!state.installed()) {
            List<Component> lore = new ArrayList<>(lines("menu.plugin.update.not-installed-lore"));
            lore.add(Component.empty());
            lore.add(text("menu.plugin.update.licence", "tier", Icons.tier(core, viewer, state.entry().tier())));
            return shape(Material.GRAY_CONCRETE, "menu.plugin.update.not-installed-name", lore, false);
        }

        // Any status not named in a case below falls to the default, which is drawn as "up to
        // date".
        switch (state.status()) {
            case UPDATE_AVAILABLE -> {
                List<Component> lore = new ArrayList<>(
                        lines("menu.plugin.update.lore", "a", state.installedText(), "b", state.latestText()));
                Release release = state.release();
                // A size of zero or less is treated as unknown, so the size line is left out.
                if (release != null && release.size() > 0) {
                    lore.add(text("menu.plugin.update.size", "s", TextUtil.size(release.size(), core.messages().locale(viewer))));
                }
                lore.add(Component.empty());
                lore.addAll(lines("menu.plugin.update.outro"));
                // This is the only update icon taken from the layout, so it alone can be restyled
                // by configuration; it glows.
                return layout.icon("update", viewer, Material.EMERALD_BLOCK, "lang:menu.plugin.update.name", lore, true);
            }
            // A staged update glows like an available one, matching the header's glow rule;
            // clicking it offers cancellation in onUpdate.
            case STAGED -> {
                return shape(Material.LIGHT_BLUE_CONCRETE, "menu.plugin.update.staged-name",
                        lines("menu.plugin.update.staged-lore", "v", state.stagedText()), true);
            }
            case OFF -> {
                return shape(Material.REDSTONE_BLOCK, "menu.plugin.update.off-name",
                        lines("menu.plugin.update.off-lore"), false);
            }
            case LOCKED -> {
                return shape(Material.YELLOW_CONCRETE, "menu.plugin.update.locked-name",
                        lines("menu.plugin.update.locked-lore"), false);
            }
            case AHEAD -> {
                return shape(Material.PURPLE_CONCRETE, "menu.plugin.update.ahead-name",
                        lines("menu.plugin.update.ahead-lore", "a", state.installedText(), "b", state.latestText()), false);
            }
            case UNKNOWN -> {
                return shape(Material.GRAY_CONCRETE, "menu.plugin.update.unknown-name",
                        lines("menu.plugin.update.unknown-lore"), false);
            }
            default -> {
                return shape(Material.LIME_CONCRETE, "menu.plugin.update.latest-name",
                        lines("menu.plugin.update.latest-lore", "v", state.installedText()), false);
            }
        }
    }

    /** The button that runs the plugin's own command, shown when the plugin is running and has one. */
    private ItemStack openIcon(PluginState state) {
        String command = state.entry().command();
        // The same two conditions are checked again in onOpen, so clicking the grey placeholder
        // only plays the error sound.
        if (state.running() && command != null) {
            String name = state.entry().display(Icons.language(core, viewer));
            return layout.icon("open", viewer, Material.OAK_DOOR, "lang:menu.plugin.open.name",
                    lines("menu.plugin.open.lore", "c", command), false, "name", name);
        }
        return shape(Material.GRAY_STAINED_GLASS_PANE, "menu.plugin.open.none-name",
                lines("menu.plugin.open.none-lore"), false);
    }

    private ItemStack fileIcon(PluginState state) {
        List<Component> lore = new ArrayList<>();
        if (!state.installed()) {
            lore.add(text("menu.plugin.file.none"));
        } else if (state.jar() == null && state.renamed() && state.status() == Status.STAGED) {
            lore.addAll(lines("menu.plugin.file.renamed", "n", TextUtil.escape(state.entry().pluginName())));
        } else if (state.jar() == null) {
            lore.addAll(lines("menu.plugin.file.elsewhere"));
        } else {
            lore.add(text("menu.plugin.file.jar", "f", TextUtil.escape(state.jar().getFileName().toString())));
            // Files.size can throw, for instance if the jar was removed since the snapshot was
            // taken; the exception is swallowed, so only the size line is lost.
            try {
                lore.add(text("menu.plugin.file.size", "s", TextUtil.size(Files.size(state.jar()), core.messages().locale(viewer))));
            } catch (Exception ignored) {
            }
            // Falls back to the catalogue's plugin name when no installed name was recorded.
            lore.add(text("menu.plugin.file.internal", "n",
                    TextUtil.escape(state.installedName() != null ? state.installedName() : state.entry().pluginName())));
            lore.add(text("menu.card.running", "v", Icons.running(core, viewer, state)));
        }
        return layout.icon("file", viewer, Material.PAPER, "lang:menu.plugin.file.name", lore, false);
    }

    private ItemStack changelogIcon(PluginState state) {
        Release release = state.release();
        // Uses the same test as onChangelog, so the written book appears exactly when a click will
        // print something.
        if (release != null && !release.changelog().isEmpty()) {
            List<Component> lore = new ArrayList<>();
            lore.add(text("menu.plugin.changelog.version", "v", release.version().raw()));
            if (release.released() != null) {
                lore.add(text("menu.plugin.changelog.released", "d", release.released()));
            }
            lore.add(Component.empty());
            lore.add(text("menu.plugin.changelog.click"));
            return layout.icon("changelog", viewer, Material.WRITTEN_BOOK, "lang:menu.plugin.changelog.name", lore, false);
        }
        return shape(Material.BOOK, "menu.plugin.changelog.none-name",
                lines("menu.plugin.changelog.none-lore"), false);
    }

    /**
     * A staged plugin is handled first: its button cancels the staged update instead of applying
     * one, under the same permission as updating.
     */
    private void onUpdate(PluginState state) {
        if (state.status() == Status.STAGED) {
            if (!viewer.hasPermission("shadowcontrol.update")) {
                error();
                core.messages().send(viewer, "command.no-permission", "perm", "shadowcontrol.update");
                return;
            }
            click();
            // The arguments are the question, the detail lines, the confirm action and the decline
            // action; declining reopens this menu, and the cancel callback reports to the viewer
            // once it finishes.
            new ConfirmMenu(core, viewer,
                    text("menu.plugin.confirm-cancel.question"),
                    lines("menu.plugin.confirm-cancel.details", "v", state.installedText()),
                    () -> core.updates().cancelStaged(state, () -> core.messages().send(viewer, "update.staged-cancelled", "plugin", state.display())),
                    this::open)
                    .parent(this).open();
            return;
        }
        // A status that allows no update plays the error sound without any message; the permission
        // is checked only after this.
        if (!state.status().updatable()) {
            error();
            return;
        }
        if (!viewer.hasPermission("shadowcontrol.update")) {
            error();
            core.messages().send(viewer, "command.no-permission", "perm", "shadowcontrol.update");
            return;
        }
        click();
        new ConfirmMenu(core, viewer,
                text("menu.plugin.confirm-update.question", "p", state.display()),
                lines("menu.plugin.confirm-update.details", "from", state.installedText(), "to", state.latestText()),
                () -> {
                    // The update menu opens on the viewer's entity scheduler and takes this menu's
                    // parent, so its back button skips this plugin view.
                    core.updates().updateOne(state, viewer, null);
                    core.scheduler().entity(viewer, () -> new UpdateMenu(core, viewer).parent(parent()).open());
                },
                this::open)
                .parent(this).open();
    }

    private void onOpen(PluginState state) {
        String command = state.entry().command();
        if (state.running() && command != null) {
            click();
            close();
            // performCommand takes the command without its slash, so "/shop" becomes "shop"; the
            // menu is closed before the command runs on the viewer's scheduler.
            String line = command.startsWith("/") ? command.substring(1) : command;
            core.scheduler().entity(viewer, () -> viewer.performCommand(line));
        } else {
            error();
        }
    }

    /** Prints the full release notes to chat; without a changelog, plays an error instead. */
    private void onChangelog(PluginState state) {
        Release release = state.release();
        if (release != null && !release.changelog().isEmpty()) {
            click();
            close();
            core.messages().send(viewer, "changelog.header",
                    "plugin", state.display(), "version", release.version().raw());
            // The emptiness check above reads release.changelog() with no argument, while the
            // printed lines come from the viewer's language.
            for (String line : release.changelog(Icons.language(core, viewer))) {
                core.messages().send(viewer, "changelog.line", "line", TextUtil.escape(line));
            }
        } else {
            error();
        }
    }
}
