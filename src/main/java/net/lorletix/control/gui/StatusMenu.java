/*
 * Builds a five-row inventory screen that shows the viewing player the plugin's live state:
 * version and hub status, the update repository, the last update check, folder paths, server
 * details, the licence and any update notice. build() fills every slot with glass and then places
 * one item from each widget method at a fixed slot. Each widget reads its values from ControlCore
 * when it is called, so refresh() rebuilding the menu shows current data. Three slots take click
 * handlers: the licence item reloads the licence, the reload item asks for confirmation before
 * reloading the core, and the arrow goes back. The licence and reload handlers both check the
 * shadowcontrol.reload permission first and stop with error() and a no-permission message when it
 * is missing.
 */
package net.lorletix.control.gui;

import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.core.gui.ConfirmMenu;
import net.lorletix.control.core.gui.ItemBuilder;
import net.lorletix.control.core.gui.Menu;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.core.util.TimeUtil;
import net.lorletix.control.license.License;
import net.lorletix.control.license.LicenseService;
import net.lorletix.control.license.Limits;
import net.lorletix.control.update.HttpRepository;
import net.lorletix.control.update.LocalRepository;
import net.lorletix.control.update.Repository;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** The status screen: server, licence, repository, checks and how updates work. */
public final class StatusMenu extends Menu {

    public StatusMenu(ControlCore core, Player viewer) {
        super(core, viewer);
    }

    @Override
    protected Component title() {
        return text("menu.status.title");
    }

    @Override
    protected int rows() {
        // Five rows give slots 0 to 44, so the highest slot used below, 40, sits in the bottom
        // row's middle.
        return 5;
    }

    @Override
    protected void build() {
        // Glass is placed first so the widgets set afterwards replace it in their own slots, while
        // every unused slot stays filled.
        fillEmpty(glass());

        set(4, header());
        set(10, repository());
        set(12, lastCheck());
        set(14, folders());
        set(16, server());

        // licence; clicking reloads it
        set(22, license(), e -> {
            // The permission check comes before any reload, so a player without it only gets the
            // message and nothing is reloaded.
            if (!viewer.hasPermission("shadowcontrol.reload")) {
                error();
                core.messages().send(viewer, "command.no-permission", "perm", "shadowcontrol.reload");
                return;
            }
            click();
            core.license().reload();
            // The tier name is read after reload(), so the message reports the freshly loaded
            // tier, and refresh() then redraws the licence item with the new state.
            core.messages().send(viewer, "license.refreshed", "tier", core.license().tierName(viewer));
            refresh();
        });

        set(29, howItWorks());
        set(31, reload(), e -> {
            if (!viewer.hasPermission("shadowcontrol.reload")) {
                error();
                core.messages().send(viewer, "command.no-permission", "perm", "shadowcontrol.reload");
                return;
            }
            click();
            // On confirm the reload is scheduled on the global scheduler; on cancel this menu is
            // reopened, and parent(this) links the confirm screen back to this one.
            new ConfirmMenu(core, viewer,
                    text("menu.status.reload.question"),
                    lines("menu.status.reload.details"),
                    () -> core.scheduler().global(() -> {
                        // The reload runs inside the scheduled task rather than in the click
                        // handler, and the confirmation message is sent in the same task only
                        // after reload() returns.
                        core.reload();
                        core.messages().send(viewer, "command.reloaded");
                    }), this::open)
                    .parent(this).open();
        });

        set(33, notice());

        set(40, ItemBuilder.of(Material.ARROW)
                .name(text("menu.common.back-suite"))
                .hideAll().build(), e -> {
            click();
            back();
        });
    }

    /** A coloured, translated yes/no. */
    private Component yesNo(boolean yes) {
        // True gives the affirmative word in green, false the negative word in red.
        return Icons.coloured(core, yes ? "<green>" : "<red>",
                word(yes ? "info.value.affirmative" : "info.value.negative"));
    }

    // --- widgets ---------------------------------------------------------

    private ItemStack header() {
        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.status.header.version", "v", core.version()));
        lore.add(text("menu.status.header.server-id", "s", core.serverId()));
        // Startup time is shown as a raw millisecond count, for example 850 becomes "850 ms".
        lore.add(text("menu.status.header.startup", "t", core.startupMillis() + " ms"));
        lore.add(text("menu.status.header.errors", "n", String.valueOf(core.errors().count())));
        lore.add(text("menu.status.header.hub", "v",
                Icons.coloured(core, core.suite().announced() ? "<green>" : "<gray>",
                        word(core.suite().statusKey()))));
        // The title is parsed from tag markup rather than looked up by key, so it reads the same
        // in every language.
        return ItemBuilder.of(Material.COMPARATOR)
                .name(core.messages().parse("<gradient:#7B2FF7:#F107A3><bold>ShadowControl</bold></gradient>"))
                .lore(lore).glow(true).hideAll().build();
    }

    private ItemStack repository() {
        Repository repository = core.updates().repository();
        List<Component> lore = new ArrayList<>();
        // With no repository configured a grey placeholder with fixed lore is returned and none of
        // the details below are read.
        if (repository == null) {
            return ItemBuilder.of(Material.GRAY_CONCRETE)
                    .name(text("menu.status.repository.none-name"))
                    .lore(lines("menu.status.repository.none-lore")).hideAll().build();
        }
        // Only the HTTP and folder kinds add detail lines; any other Repository type still gets
        // the ender eye item, but with empty lore.
        if (repository instanceof HttpRepository http) {
            lore.add(text("menu.status.repository.type", "v", word("menu.status.repository.website")));
            lore.add(text("menu.status.repository.address", "h", http.describe()));
            lore.add(text("menu.status.repository.encrypted", "v", http.secure()
                    ? Icons.coloured(core, "<green>", word("info.value.affirmative"))
                    : Icons.coloured(core, "<red>", word("menu.status.repository.plain"))));
            lore.add(text("menu.status.repository.licence", "v", http.licensed()
                    ? Icons.coloured(core, "<green>", word("menu.status.repository.key-set"))
                    : Icons.coloured(core, "<gray>", word("menu.status.repository.key-none"))));
        } else if (repository instanceof LocalRepository local) {
            lore.add(text("menu.status.repository.type", "v", word("menu.status.repository.folder")));
            // The folder path is wrapped to a width of 34, so a long path spans several lore lines
            // instead of one very wide line.
            for (String line : TextUtil.wrap(local.folder().toString(), 34)) {
                lore.add(core.messages().parse("<white><line>", "line", line));
            }
            // The directory is checked on every build, so this shows "no" if the folder is missing
            // or is not a directory.
            lore.add(text("menu.status.repository.exists", "v", yesNo(Files.isDirectory(local.folder()))));
        }
        return ItemBuilder.of(Material.ENDER_EYE)
                .name(text("menu.status.repository.name")).lore(lore).hideAll().build();
    }

    private ItemStack lastCheck() {
        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.status.checks.last", "t", Icons.since(core, viewer, core.updates().lastCheck())));
        // A last-check value of zero or less means no check has run yet, so the exact date line is
        // skipped and only the relative time is shown.
        if (core.updates().lastCheck() > 0) {
            lore.add(core.messages().parse("<dark_gray><d>", "d",
                    core.messages().formatTime(viewer, "date-time",
                            Instant.ofEpochMilli(core.updates().lastCheck()).atZone(ZoneId.systemDefault()))));
        }
        // An interval of zero or less means there are no timed checks, so the by-hand wording
        // replaces a formatted duration.
        lore.add(text("menu.status.checks.every", "i", core.checkIntervalMillis() <= 0
                ? word("menu.status.checks.by-hand")
                : TimeUtil.formatMillis(core.checkIntervalMillis())));

        lore.add(Component.empty());
        String error = core.updates().lastError();
        // A null last error counts as success; the same test also picks a clock icon rather than a
        // redstone torch.
        if (error == null) {
            lore.add(text("menu.status.checks.ok"));
        } else {
            lore.add(text("menu.status.checks.error"));
            // The error text is escaped before it is wrapped and parsed, so tag characters in it
            // are displayed literally instead of being read as markup.
            for (String line : TextUtil.wrap(TextUtil.escape(core.updates().errorText(viewer, error)), 34)) {
                lore.add(core.messages().parse("<gray><line>", "line", line));
            }
        }
        return ItemBuilder.of(error == null ? Material.CLOCK : Material.REDSTONE_TORCH)
                .name(text("menu.status.checks.name")).lore(lore).hideAll().build();
    }

    private ItemStack folders() {
        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.status.folders.plugins"));
        // Both folder paths go through shorten(), which caps them at 36 characters so each fits on
        // one lore line.
        lore.add(core.messages().parse("<white><p>", "p", shorten(core.pluginsFolder().toString())));
        lore.add(text("menu.status.folders.waiting"));
        lore.add(core.messages().parse("<white><p>", "p", shorten(core.updateFolder().toString())));
        lore.add(Component.empty());
        lore.addAll(lines("menu.status.folders.how"));
        return ItemBuilder.of(Material.CHEST)
                .name(text("menu.status.folders.name")).lore(lore).hideAll().build();
    }

    private ItemStack server() {
        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.status.server.minecraft", "v", Bukkit.getMinecraftVersion()));
        lore.add(text("menu.status.server.software", "v", Bukkit.getName()));
        lore.add(text("menu.status.server.java", "v", System.getProperty("java.version")));
        lore.add(text("menu.status.server.folia", "v",
                word(core.scheduler().isFolia() ? "info.value.affirmative" : "info.value.negative")));
        // This counts every plugin the plugin manager has loaded, not only those in the suite.
        lore.add(text("menu.status.server.plugins", "n", String.valueOf(Bukkit.getPluginManager().getPlugins().length)));
        return ItemBuilder.of(Material.OBSERVER)
                .name(text("menu.status.server.name")).lore(lore).hideAll().build();
    }

    private ItemStack license() {
        LicenseService service = core.license();
        // The licence may be null; then the owner, platform and expiry lines are skipped, but the
        // key, fingerprint and reason are still shown.
        License licence = service.license();
        Limits limits = service.limits();
        boolean premium = service.isPremium();

        List<Component> lore = new ArrayList<>();
        lore.add(text("menu.status.licence.edition", "v",
                Icons.coloured(core, premium ? "<green>" : "<gray>", service.tierName(viewer))));
        lore.add(text("menu.status.licence.state", "s", service.stateName(viewer)));

        if (licence != null) {
            lore.add(text("menu.status.licence.owner", "o", TextUtil.escape(licence.owner())));
            lore.add(text("menu.status.licence.platform", "s", licence.platform().name()));
            if (licence.isPerpetual()) {
                lore.add(text("menu.status.licence.perpetual"));
            } else {
                lore.add(text("menu.status.licence.expires", "n", String.valueOf(licence.daysLeft())));
            }
        }
        lore.add(text("menu.status.licence.key", "k", service.maskedKey()));
        // Only the first 12 characters of the fingerprint are shown, which needs a fingerprint at
        // least that long or substring throws.
        lore.add(text("menu.status.licence.fingerprint", "f", service.fingerprint().substring(0, 12)));
        // The grace line appears only while grace days remain, so zero or negative values hide it.
        if (service.graceDaysLeft() > 0) {
            lore.add(text("menu.status.licence.grace", "n", String.valueOf(service.graceDaysLeft())));
        }

        lore.add(Component.empty());
        // The reason key is translated, escaped and wrapped to 34 characters; it is drawn grey for
        // premium and red otherwise to flag the free state.
        for (String line : TextUtil.wrap(TextUtil.escape(word(service.reasonKey())), 34)) {
            lore.add(core.messages().parse(premium ? "<gray><line>" : "<red><line>", "line", line));
        }

        // Only free installs list their limits, with the suite plugin cap described in the
        // viewer's language.
        if (!premium) {
            lore.add(Component.empty());
            lore.addAll(lines("menu.status.licence.free",
                    "n", service.describeLimit(viewer, limits.maxSuitePlugins())));
        }
        lore.add(Component.empty());
        lore.add(text("menu.status.licence.click"));

        // The icon, name and glow all follow the premium flag: a glowing name tag for premium, a
        // plain barrier for free.
        return ItemBuilder.of(premium ? Material.NAME_TAG : Material.BARRIER)
                .name(text(premium ? "menu.status.licence.name-premium" : "menu.status.licence.name-free"))
                .lore(lore).glow(premium).hideAll().build();
    }

    private ItemStack howItWorks() {
        return ItemBuilder.of(Material.KNOWLEDGE_BOOK)
                .name(text("menu.status.how.name"))
                .lore(lines("menu.status.how.lore")).hideAll().build();
    }

    private ItemStack reload() {
        return ItemBuilder.of(Material.CLOCK)
                .name(text("menu.status.reload.name"))
                .lore(lines("menu.status.reload.lore")).hideAll().build();
    }

    private ItemStack notice() {
        String notice = core.updates().notice();
        // A null or blank notice gets a grey pane with a "none" label in place of empty lore.
        if (notice == null || notice.isBlank()) {
            return ItemBuilder.of(Material.GRAY_STAINED_GLASS_PANE)
                    .name(text("menu.status.notice.none")).hideAll().build();
        }
        List<Component> lore = new ArrayList<>();
        // The notice is escaped and wrapped the same way as the error text, so markup in it shows
        // as text.
        for (String line : TextUtil.wrap(TextUtil.escape(notice), 34)) {
            lore.add(core.messages().parse("<gray><line>", "line", line));
        }
        return ItemBuilder.of(Material.PAPER)
                .name(text("menu.status.notice.name")).lore(lore).glow(true).hideAll().build();
    }

    private String shorten(String path) {
        // Truncates the path string to at most 36 characters through TextUtil.
        return TextUtil.truncate(path, 36);
    }
}
