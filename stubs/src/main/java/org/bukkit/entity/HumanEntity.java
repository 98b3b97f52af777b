// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.Nullable;

public interface HumanEntity extends Entity, InventoryHolder {
    InventoryView getOpenInventory();
    @Nullable InventoryView openInventory(Inventory inventory);
    void closeInventory();
}
