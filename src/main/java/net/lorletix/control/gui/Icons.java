package net.lorletix.control.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.lorletix.control.ControlCore;
import net.lorletix.control.core.text.MessageService;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.core.util.TimeUtil;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.Status;
import net.lorletix.control.suite.Tier;
import net.lorletix.control.update.Release;

import org.bukkit.command.CommandSender;

/**
 * Shared rendering for the item icons the menus display, so a plugin looks identical wherever it is
 * shown. Titles, lore, status lines and the translated words all go through one {@link MessageService}.
 */
public final class Icons {

    private Icons() {
    }

    /**
     * The language tag for the viewer's locale, used to pick translated plugin names, descriptions and
     * changelogs.
     */
    public static String language(ControlCore core, CommandSender viewer) {
        return core.messages().localeTagOf(viewer);
    }

    /** The card title, in the state's colour, for the viewer. */
    public static Component title(ControlCore core, CommandSender viewer, PluginState state) {
        // The colour comes from the status, so the same plugin changes title colour as its status
        // changes.
        return core.messages().parse(state.status().colour() + "<bold><name></bold>",
                "name", state.entry().display(language(core, viewer)));
    }

    /** A status word, in its colour, for the viewer. */
    public static Component status(ControlCore core, CommandSender viewer, Status status) {
        return coloured(core, status.colour(), core.messages().text(viewer, status.key()));
    }

    /** A plugin tier word, in its colour, for the viewer. */
    public static Component tier(ControlCore core, CommandSender viewer, Tier tier) {
        return coloured(core, tier.colour(), core.messages().text(viewer, tier.key()));
    }

    /** The running-version word, in the colour the plugin state gives it. */
    public static Component running(ControlCore core, CommandSender viewer, PluginState state) {
        return coloured(core, state.runningColour(), core.messages().text(viewer, state.runningKey()));
    }

    /** Wraps a word in a colour tag. */
    public static Component coloured(ControlCore core, String colour, String word) {
        return core.messages().parse(colour + "<w>", "w", word);
    }

    /**
     * The whole lore block for a plugin card. The detailed view shows a longer changelog and no click
     * hints.
     */
    public static List<Component> lore(ControlCore core, CommandSender viewer, PluginState state, boolean detailed) {
        MessageService messages = core.messages();
        List<Component> lore = new ArrayList<>();

        List<String> description = state.entry().description(language(core, viewer));
        for (String line : description) {
            // Each description line goes through TextUtil.escape before it is placed into the
            // parsed template, as every free-text value in this class does.
            lore.add(messages.parse("<gray><line>", "line", TextUtil.escape(line)));
        }
        // The blank separator appears only after a non-empty description, so a card without one
        // does not start with a gap.
        if (!description.isEmpty()) {
            lore.add(Component.empty());
        }

        lore.add(messages.render(viewer, "menu.card.status", "status", status(core, viewer, state.status())));
        if (state.installed()) {
            lore.add(messages.render(viewer, "menu.card.version-here", "v", state.installedText()));
            if (state.release() != null) {
                lore.add(messages.render(viewer, "menu.card.latest", "v", state.latestText()));
            }
            // The staged version is listed only while an update is staged.
            if (state.status() == Status.STAGED) {
                lore.add(messages.render(viewer, "menu.card.staged", "v", state.stagedText()));
            }
            lore.add(messages.render(viewer, "menu.card.running", "v", running(core, viewer, state)));
            if (state.renamed()) {
                lore.add(messages.render(viewer, "menu.card.old-name", "n", TextUtil.escape(state.installedName())));
            }
            if (state.leftover() != null) {
                lore.addAll(messages.lines(viewer, "menu.card.leftover",
                        "f", TextUtil.escape(state.leftover().getFileName().toString())));
            }
        } else {
            lore.add(messages.render(viewer, "menu.card.licence", "tier", tier(core, viewer, state.entry().tier())));
            lore.addAll(messages.lines(viewer, "menu.card.not-here"));
        }

        Release release = state.release();
        // The release block appears only when the status is updatable. A known release for a
        // plugin whose status is not updatable adds no size, date or changelog here.
        if (release != null && state.status().updatable()) {
            lore.add(Component.empty());
            // A size of zero or less is left out rather than shown as "0 B".
            if (release.size() > 0) {
                lore.add(messages.render(viewer, "menu.card.size", "s", TextUtil.size(release.size(), messages.locale(viewer))));
            }
            if (release.released() != null) {
                lore.add(messages.render(viewer, "menu.card.released", "d", release.released()));
            }
            if (release.mandatory()) {
                lore.add(messages.render(viewer, "menu.card.mandatory"));
            }
            // The detailed view shows up to 8 changelog entries and the card shows 3.
            appendChangelog(core, viewer, lore, release, detailed ? 8 : 3);
        }

        List<String> hints = hintKeys(detailed, state.installed(), state.status().updatable());
        if (!hints.isEmpty()) {
            lore.add(Component.empty());
            for (String key : hints) {
                lore.add(messages.render(viewer, key));
            }
        }
        return lore;
    }

    /**
     * The interaction hints a plugin card carries: the details hint (plus the update hint when an update
     * can be applied) for an installed plugin, or a single hint for one that is not installed. Empty on
     * the detailed view.
     */
    static List<String> hintKeys(boolean detailed, boolean installed, boolean updatable) {
        // The detailed view is the plugin menu, which has its own buttons, so it shows no click
        // hints.
        if (detailed) {
            return List.of();
        }
        if (!installed) {
            return List.of("menu.card.click-what");
        }
        return updatable
                ? List.of("menu.card.click-details", "menu.card.right-update")
                : List.of("menu.card.click-details");
    }

    /**
     * Appends the changelog under a release, bulleted and wrapped. {@code max} bounds how many entries
     * are shown; the rest collapse to a count. Does nothing without a changelog.
     *
     * @param lore the list to append to
     * @param release the release carrying the changelog
     * @param max the most entries to show
     */
    public static void appendChangelog(ControlCore core, CommandSender viewer, List<Component> lore, Release release, int max) {
        if (release == null) {
            return;
        }
        List<String> changelog = release.changelog(language(core, viewer));
        if (changelog.isEmpty()) {
            return;
        }
        MessageService messages = core.messages();
        lore.add(Component.empty());
        lore.add(messages.render(viewer, "menu.card.changelog"));
        int shown = 0;
        for (String entry : changelog) {
            // The limit counts entries, not wrapped lines. With 5 entries and max 3, three entries
            // are shown, then a "2 more" line.
            if (shown >= max) {
                lore.add(messages.render(viewer, "menu.card.changelog-more",
                        "n", String.valueOf(changelog.size() - shown)));
                break;
            }
            // Entries wrap at 40 characters. Continuation lines are indented by two spaces so they
            // line up under the text after "- ".
            List<String> wrapped = TextUtil.wrap(TextUtil.escape(entry), 40);
            for (int i = 0; i < wrapped.size(); i++) {
                lore.add(messages.parse(i == 0 ? "<dark_gray>- <gray><line>" : "<dark_gray>  <gray><line>",
                        "line", wrapped.get(i)));
            }
            shown++;
        }
    }

    /**
     * "How long ago" {@code timestamp} was, in the viewer's locale, "just now" under a minute, or "never"
     * for an unrecorded moment.
     */
    public static String since(ControlCore core, CommandSender viewer, long timestamp) {
        // Zero or a negative value means the moment was never recorded.
        if (timestamp <= 0) {
            return core.messages().text(viewer, "info.value.never");
        }
        long elapsed = System.currentTimeMillis() - timestamp;
        // A timestamp in the future gives a negative elapsed time, which also lands here as "just
        // now".
        if (elapsed < 60_000) {
            return core.messages().text(viewer, "info.value.just-now");
        }
        return core.messages().text(viewer, "info.value.ago", "time", TimeUtil.formatMillis(elapsed));
    }
}
