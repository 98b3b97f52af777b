// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.inventory;

import org.jetbrains.annotations.Nullable;

public interface InventoryView {
    Inventory getTopInventory();
    /** The inventory that holds a raw slot: top slots come first, then the player's own. */
    @Nullable Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
}
