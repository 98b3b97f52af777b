// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.inventory;

import org.jetbrains.annotations.Nullable;

public interface Inventory {
    int getSize();
    @Nullable ItemStack getItem(int index);
    void setItem(int index, @Nullable ItemStack item);
    void clear();
    @Nullable InventoryHolder getHolder();
}
