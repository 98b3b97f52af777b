// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(@Nullable OfflinePlayer owner);
    /** Paper. */
    void setPlayerProfile(@Nullable PlayerProfile profile);
}
