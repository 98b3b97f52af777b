// Stand-in for PlaceholderAPI: only the members this plug-in calls.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public abstract class PlaceholderHook {
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        return onPlaceholderRequest(player != null && player.isOnline() ? player.getPlayer() : null, params);
    }

    public @Nullable String onPlaceholderRequest(@Nullable Player player, String params) {
        return null;
    }
}
