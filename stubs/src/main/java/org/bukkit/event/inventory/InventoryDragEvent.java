// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** The constructor is simpler than Bukkit's (no cursors). */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> slots) {
        super(view);
        this.addedItems = slots;
    }

    public Set<Integer> getRawSlots() { return addedItems.keySet(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
