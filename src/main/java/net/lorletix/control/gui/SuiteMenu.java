/*
 * Shows a paged, filterable catalogue of every plugin in the current update snapshot, with a
 * summary icon at the top and a row of controls along the bottom. Each build() takes one snapshot,
 * filters and sorts it with collect(), clamps the page, places the plugin icons and then lays out
 * the controls. The click handlers change the filter or page fields and call refresh(), so the
 * next build reads the new values. Updates and restarts go through a ConfirmMenu whose cancel
 * action reopens this menu. After a confirmed update, UpdateMenu is opened on the viewer's entity
 * scheduler.
 */
package net.lorletix.control.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.automation.gui.AutomationMenu;
import net.lorletix.control.core.gui.ConfirmMenu;
import net.lorletix.control.core.gui.ItemBuilder;
import net.lorletix.control.core.gui.Menu;
import net.lorletix.control.core.gui.MenuLayout;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.license.Limits;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.Status;
import net.lorletix.control.suite.SuiteSnapshot;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The catalog menu - every plugin in the suite at a glance.
 */
public final class SuiteMenu extends Menu {

    /**
     * The filters cycle in declaration order, and each key is appended to "menu.suite.filter." to
     * label the current choice on the hopper icon.
     */
    private enum Filter {
        ALL("all"),
        INSTALLED("installed"),
        UPDATABLE("updatable"),
        MISSING("missing");

        private final String key;

        Filter(String key) {
            this.key = key;
        }

        /**
         * Wraps past the last constant: MISSING has ordinal 3, and (3 + 1) % 4 = 0 gives ALL.
         */
        Filter next() {
            Filter[] all = values();
            return all[(ordinal() + 1) % all.length];
        }
    }

    private final MenuLayout layout;
    /**
     * The filter and page persist across refreshes of this menu instance and are reset only by the
     * filter button.
     */
    private Filter filter = Filter.ALL;
    /**
     * Zero-based page index; build() lowers it whenever the filtered list no longer reaches it.
     */
    private int page;

    public SuiteMenu(ControlCore core, Player viewer) {
        super(core, viewer);
        this.layout = core.menu("suite");
    }

    @Override
    protected Component title() {
        return layout.title(viewer, "lang:menu.suite.title");
    }

    @Override
    protected int rows() {
        return layout.rows(6);
    }

    @Override
    protected void build() {
        fillEmpty(layout.filler());

        // A single snapshot per build keeps the summary counts, the listed icons and the control
        // icons consistent with each other.
        SuiteSnapshot snapshot = core.updates().snapshot();
        List<PluginState> shown = collect(snapshot);
        int[] slots = layout.contentSlots(rows());
        // The floor of 1 prevents division by zero when the layout defines no content slots.
        int perPage = Math.max(1, slots.length);
        // With 20 plugins and 14 slots, (20 - 1) / 14 = 1, which gives two pages. An empty list
        // gives -1 / 14 = 0, because Java integer division truncates toward zero.
        int maxPage = Math.max(0, (shown.size() - 1) / perPage);
        // Needed after a refresh where fewer plugins match, such as a smaller snapshot; otherwise
        // the loop below would start past the end and show nothing.
        page = Math.min(page, maxPage);

        // Header summary.
        set(layout.slot("summary", 4), summary(snapshot));

        // Plugin icons.
        if (shown.isEmpty()) {
            set(slots[slots.length / 2],
                    layout.emptyIcon(viewer, "lang:menu.suite.empty"));
        }
        // The list index is page * perPage + i, so on page 1 with 14 slots the first icon is
        // plugin 14.
        for (int i = 0; i < perPage; i++) {
            int index = page * perPage + i;
            if (index >= shown.size()) {
                break;
            }
            // Captured per icon, so each click handler acts on the state from this build, not on a
            // newer snapshot.
            PluginState state = shown.get(index);
            set(slots[i], icon(state), event -> {
                // A right-click only starts an update when the status reports it as updatable. Any
                // other click opens the plugin's detail menu with this menu as its parent.
                if (event.isRightClick() && state.status().updatable()) {
                    askUpdateOne(state);
                    return;
                }
                click();
                new PluginMenu(core, viewer, state.id()).parent(this).open();
            });
        }

        controls(snapshot, maxPage);
    }

    /**
     * Keeps the plugins that match the current filter, then orders them by Status ordinal and,
     * within a status, by the entry's configured order. UPDATABLE also keeps STAGED plugins, so
     * updates that have already been downloaded stay visible there.
     */
    private List<PluginState> collect(SuiteSnapshot snapshot) {
        List<PluginState> result = new ArrayList<>();
        for (PluginState state : snapshot.plugins()) {
            boolean keep = switch (filter) {
                case ALL -> true;
                case INSTALLED -> state.installed();
                case UPDATABLE -> state.status().updatable()
                        || state.status() == Status.STAGED;
                case MISSING -> !state.installed();
            };
            if (keep) {
                result.add(state);
            }
        }
        // ArrayList.sort is stable, so plugins equal on both keys keep their snapshot order.
        result.sort((a, b) -> {
            int statusOrder = Integer.compare(
                    a.status().ordinal(), b.status().ordinal());
            if (statusOrder != 0) {
                return statusOrder;
            }
            return Integer.compare(a.entry().order(), b.entry().order());
        });
        return result;
    }

    /**
     * @return the icon of one plugin, in its real item, with the latest state
     *         as lore.
     */
    private ItemStack icon(PluginState state) {
        // Installed plugins show their real item. Not-installed ones get a
        // muted dye instead.
        boolean installed = state.installed();
        // Plugins that are not installed always show gray dye, whatever icon their entry declares.
        Material material = installed ? state.entry().icon() : Material.GRAY_DYE;
        // Only a pending or staged update makes the icon glow.
        boolean glow = state.status() == Status.UPDATE_AVAILABLE
                || state.status() == Status.STAGED;
        return ItemBuilder.of(material)
                .name(Icons.title(core, viewer, state))
                .lore(Icons.lore(core, viewer, state, false))
                .glow(glow)
                .hideAll()
                .build();
    }

    /**
     * Builds the header icon from the snapshot counts plus the time of the last check and the
     * repository source. The error line appears only when the snapshot carries an error.
     */
    private ItemStack summary(SuiteSnapshot snapshot) {
        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.suite.summary.catalogue", "n",
                String.valueOf(snapshot.plugins().size())));
        lore.add(text("menu.suite.summary.installed", "n",
                String.valueOf(snapshot.installed().size()),
                "r", String.valueOf(snapshot.running())));
        lore.add(text("menu.suite.summary.to-update", "n",
                String.valueOf(snapshot.updatable().size())));
        lore.add(text("menu.suite.summary.staged", "n",
                String.valueOf(snapshot.staged().size())));
        lore.add(Component.empty());
        lore.add(text("menu.suite.summary.last-check",
                "t", Icons.since(core, viewer, core.updates().lastCheck())));
        lore.add(text("menu.suite.summary.source",
                "r", core.updates().configured()
                        ? core.updates().describeRepository()
                        : word("info.value.not-configured")));
        // The localized error text is cut to 40 characters so a long message cannot stretch the
        // lore.
        if (snapshot.error() != null) {
            lore.add(text("menu.suite.summary.last-error",
                    "e", TextUtil.truncate(core.updates().errorText(viewer,
                            snapshot.error()), 40)));
        }
        return layout.icon("summary", viewer, Material.BEACON,
                "lang:menu.suite.summary.name", lore, false);
    }

    /**
     * Places every bottom-row control. Previous and next appear only when a neighbouring page
     * exists, and the automation button appears only with its permission.
     */
    private void controls(SuiteSnapshot snapshot, int maxPage) {
        // The slot count of the whole menu. The defaults below are offsets into the bottom row.
        // With 6 rows, size is 54: previous is 45, filter 46, automation 47, check 48, update-all
        // 49, staged 50, status 51, close 52, next 53. The layout can override each one.
        int size = rows() * 9;

        // Because the arrows appear only within 0..maxPage, their handlers cannot step outside
        // that range from a fresh build.
        if (page > 0) {
            set(layout.slot("previous", size - 9), layout.icon("previous", viewer,
                    Material.ARROW, "lang:menu.common.previous", null, false), event -> {
                page--;
                click();
                refresh();
            });
        }
        if (page < maxPage) {
            set(layout.slot("next", size - 1), layout.icon("next", viewer,
                    Material.ARROW, "lang:menu.common.next", null, false), event -> {
                page++;
                click();
                refresh();
            });
        }

        set(layout.slot("filter", size - 8), layout.icon("filter", viewer,
                Material.HOPPER, "lang:menu.suite.filter.name",
                lines("menu.suite.filter.lore",
                        "f", word("menu.suite.filter." + filter.key)), false), event -> {
            // The page goes back to 0 because the newly filtered list may have fewer pages than
            // the current index.
            filter = filter.next();
            page = 0;
            click();
            refresh();
        });

        // Without this permission the automation slot keeps the filler item.
        if (viewer.hasPermission("shadowcontrol.automation.gui")) {
            set(layout.slot("automation", size - 7),
                    core.automation().panelButton(viewer, layout),
                    event -> {
                        click();
                        new AutomationMenu(core, viewer).parent(this).open();
                    });
        }

        set(layout.slot("check", size - 6), checkIcon(), event -> {
            // A check that is already running blocks a second one and plays the error feedback
            // instead.
            if (core.updates().busy()) {
                error();
                return;
            }
            click();
            // When the check completes, the callback schedules refresh() on the viewer's entity
            // scheduler so the list picks up the new results.
            core.updates().check(viewer,
                    fresh -> core.scheduler().entity(viewer, this::refresh));
            // The immediate refresh swaps in the busy clock icon while the check runs.
            refresh();
        });

        set(layout.slot("update-all", size - 5),
                updateAllIcon(snapshot), event -> onUpdateAll(snapshot));

        set(layout.slot("staged", size - 4),
                stagedIcon(snapshot), event -> onStaged(snapshot));

        set(layout.slot("status", size - 3), layout.icon("status", viewer,
                Material.COMPARATOR, "lang:menu.suite.status.name",
                lines("menu.suite.status.lore"), false), event -> {
            click();
            new StatusMenu(core, viewer).parent(this).open();
        });

        set(layout.slot("close", size - 2), layout.icon("close", viewer, Material.BARRIER,
                "lang:menu.common.close", null, false), event -> close());
    }

    /**
     * Shows a fixed clock while a check is in progress; otherwise it shows the layout's spyglass
     * icon with the time since the last check.
     */
    private ItemStack checkIcon() {
        if (core.updates().checking()) {
            return ItemBuilder.of(Material.CLOCK)
                    .name(text("menu.suite.check.busy-name"))
                    .lore(lines("menu.suite.check.busy-lore"))
                    .glow(true)
                    .hideAll()
                    .build();
        }
        return layout.icon("check", viewer,
                Material.SPYGLASS, "lang:menu.suite.check.name",
                lines("menu.suite.check.lore",
                        "t", Icons.since(core, viewer, core.updates().lastCheck())),
                false);
    }

    /**
     * The states are tested in order: install running, licence limit, no repository, nothing to
     * update, then the full list. With batch updates off, three targets give the name-tag icon,
     * but a single target falls through to the normal list.
     */
    private ItemStack updateAllIcon(SuiteSnapshot snapshot) {
        List<PluginState> targets = snapshot.updatable();
        if (core.updates().installing()) {
            return shape(Material.CLOCK, "menu.suite.update-all.running-name",
                    lines("menu.suite.update-all.running-lore"), true);
        }
        Limits limits = core.license().limits();
        if (!limits.batchUpdate() && targets.size() > 1) {
            return shape(Material.NAME_TAG, "menu.suite.update-all.premium-name",
                    lines("menu.suite.update-all.premium-lore",
                            "n", String.valueOf(targets.size())), false);
        }
        if (!core.updates().configured()) {
            return shape(Material.GRAY_CONCRETE,
                    "menu.suite.update-all.no-repository-name",
                    lines("menu.suite.update-all.no-repository-lore"), false);
        }
        if (targets.isEmpty()) {
            return shape(Material.LIME_CONCRETE,
                    "menu.suite.update-all.none-name",
                    lines("menu.suite.update-all.none-lore", "t",
                            Icons.since(core, viewer, core.updates().lastCheck())), false);
        }

        List<Component> lore = new ArrayList<>(lines("menu.suite.update-all.intro",
                "n", String.valueOf(targets.size())));
        lore.add(Component.empty());
        // Releases without a size source (a null release) are skipped, and the total line is added
        // only when some size was found.
        long bytes = 0;
        for (PluginState state : targets) {
            lore.add(text("menu.suite.update-all.row",
                    "p", state.display(),
                    "from", state.installedText(), "to", state.latestText()));
            if (state.release() != null) {
                bytes += state.release().size();
            }
        }
        lore.add(Component.empty());
        if (bytes > 0) {
            lore.add(text("menu.suite.update-all.total", "s",
                    TextUtil.size(bytes, core.messages().locale(viewer))));
        }
        lore.addAll(lines("menu.suite.update-all.outro"));
        return layout.icon("update-all", viewer, Material.EMERALD_BLOCK,
                "lang:menu.suite.update-all.name", lore, true,
                "n", String.valueOf(targets.size()));
    }

    /**
     * Lists the staged plugins with their versions. The closing lines depend on allowRestart(),
     * the same setting onStaged() checks.
     */
    private ItemStack stagedIcon(SuiteSnapshot snapshot) {
        List<PluginState> staged = snapshot.staged();
        if (staged.isEmpty()) {
            return shape(Material.GRAY_STAINED_GLASS_PANE,
                    "menu.suite.staged.none-name",
                    lines("menu.suite.staged.none-lore"), false);
        }
        List<Component> lore = new ArrayList<>(lines("menu.suite.staged.intro"));
        lore.add(Component.empty());
        for (PluginState state : staged) {
            lore.add(text("menu.suite.staged.row",
                    "p", state.display(), "v", state.stagedText()));
        }
        lore.add(Component.empty());
        lore.addAll(lines(core.allowRestart()
                ? "menu.suite.staged.restart"
                : "menu.suite.staged.restart-off"));
        return layout.icon("staged", viewer, Material.LIGHT_BLUE_CONCRETE,
                "lang:menu.suite.staged.name", lore, true,
                "n", String.valueOf(staged.size()));
    }

    /**
     * Builds a state icon directly with ItemBuilder rather than through the layout, so these
     * states use the fixed material passed in.
     */
    private ItemStack shape(Material material, String nameKey,
                             List<Component> lore, boolean glow) {
        return ItemBuilder.of(material)
                .name(text(nameKey))
                .lore(lore)
                .glow(glow)
                .hideAll()
                .build();
    }

    /**
     * Acts on the snapshot captured at build time. While an install runs, it opens the progress
     * view; otherwise it checks the licence limit, permission, repository and targets in turn
     * before asking for confirmation.
     */
    private void onUpdateAll(SuiteSnapshot snapshot) {
        if (core.updates().installing()) {
            click();
            new UpdateMenu(core, viewer).parent(this).open();
            return;
        }
        if (!core.license().limits().batchUpdate()
                && snapshot.updatable().size() > 1) {
            error();
            core.messages().send(viewer, "license.batch-only");
            // The licence refusal also opens StatusMenu after the message.
            new StatusMenu(core, viewer).parent(this).open();
            return;
        }
        if (!viewer.hasPermission("shadowcontrol.update")) {
            error();
            core.messages().send(viewer, "command.no-permission",
                    "perm", "shadowcontrol.update");
            return;
        }
        if (!core.updates().configured()) {
            error();
            core.messages().send(viewer, "update.no-repository");
            return;
        }
        List<PluginState> targets = snapshot.updatable();
        if (targets.isEmpty()) {
            error();
            core.messages().send(viewer, "update.none");
            return;
        }

        List<Component> details = new ArrayList<>();
        details.add(text("menu.suite.confirm-all.intro",
                "n", String.valueOf(targets.size())));
        for (PluginState state : targets) {
            details.add(text("menu.suite.confirm-all.row",
                    "p", state.display(),
                    "from", state.installedText(), "to", state.latestText()));
        }
        details.add(Component.empty());
        details.addAll(lines("menu.suite.confirm-all.outro"));

        click();
        // Arguments: the question, the detail lines, the action on confirm and, on cancel,
        // reopening this menu.
        new ConfirmMenu(core, viewer,
                text("menu.suite.confirm-all.question"), details,
                () -> {
                    // The update call returns before the progress view opens, and that view is
                    // opened on the viewer's entity scheduler.
                    core.updates().updateAll(viewer, null);
                    core.scheduler().entity(viewer,
                            () -> new UpdateMenu(core, viewer).parent(this).open());
                }, this::open)
                .parent(this)
                .open();
    }

    /**
     * Only the update permission is checked here; the icon's right-click handler has already
     * required an updatable status.
     */
    private void askUpdateOne(PluginState state) {
        if (!viewer.hasPermission("shadowcontrol.update")) {
            error();
            core.messages().send(viewer, "command.no-permission",
                    "perm", "shadowcontrol.update");
            return;
        }
        click();
        new ConfirmMenu(core, viewer,
                text("menu.suite.confirm-one.question", "p", state.display()),
                lines("menu.suite.confirm-one.details",
                        "from", state.installedText(), "to", state.latestText()),
                () -> {
                    core.updates().updateOne(state, viewer, null);
                    core.scheduler().entity(viewer,
                            () -> new UpdateMenu(core, viewer).parent(this).open());
                }, this::open)
                .parent(this)
                .open();
    }

    /**
     * Requires staged updates, restarts allowed in the config and the schedule permission, in that
     * order. A failure sends a message only for the last two.
     */
    private void onStaged(SuiteSnapshot snapshot) {
        if (snapshot.staged().isEmpty()) {
            error();
            return;
        }
        if (!core.allowRestart()) {
            core.messages().send(viewer, "update.restart-disabled");
            error();
            return;
        }
        if (!viewer.hasPermission("shadowcontrol.restart.schedule")) {
            error();
            core.messages().send(viewer, "command.no-permission",
                    "perm", "shadowcontrol.restart.schedule");
            return;
        }
        click();
        // Confirming restarts immediately with the localized updates reason; the detail lines come
        // from the automation service.
        new ConfirmMenu(core, viewer,
                text("menu.suite.confirm-restart.question"),
                core.automation().confirmLines(viewer),
                () -> core.automation().restartNow(viewer,
                        "lang:automation.restart.reason.updates"),
                this::open)
                .parent(this)
                .open();
    }

}
