// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer {
    boolean isOnline();
    @Nullable Player getPlayer();
}
