package net.lorletix.control.automation;

import java.time.Instant;
import java.util.Locale;
import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.lorletix.control.ControlCore;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * The restart clock exposed to the other plugins through PlaceholderAPI.
 *
 * <pre>%shadowcontrol_next_restart%   -> when the next restart happens (in the viewer's language)
 * %shadowcontrol_restart_in%     -> time left until it (in the viewer's language)
 * %shadowcontrol_restart_reason%  -> why it happens</pre>
 *
 * Empty - not an error - when nothing is pending.
 */
public final class AutomationPlaceholders extends PlaceholderExpansion {

    private final ControlCore core;

    public AutomationPlaceholders(ControlCore core) {
        this.core = core;
    }

    @Override
    public String getIdentifier() {
        return "shadowcontrol";
    }

    @Override
    public String getAuthor() {
        return "Northwind";
    }

    @Override
    public String getVersion() {
        return core.version();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // An offline or absent player gives a null viewer, which is passed on as is to the
        // automation's text methods.
        Player viewer = offline == null ? null : offline.getPlayer();
        AutomationService automation = core.automation();
        Optional<Instant> next = automation.nextRestart();

        // Locale.ROOT keeps the lower-casing independent of the server's language, so
        // "NEXT_RESTART" matches the same way everywhere.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "next_restart" -> next.map(at -> automation.when(viewer, at.toEpochMilli())).orElse("");
            // Whole seconds left, rounded down and never negative: 90 500 ms gives 90, and a
            // restart already past its time shows 0.
            case "restart_in" -> next
                    .map(at -> automation.spokenFor(viewer, Math.max(0L, (at.toEpochMilli() - System.currentTimeMillis()) / 1000L)))
                    .orElse("");
            case "restart_reason" -> next.isPresent() ? automation.nextReason(viewer) : "";
            default -> null; // not ours: PlaceholderAPI leaves it as is
        };
    }
}
