// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** The constructor is simpler than Bukkit's (no slot type). */
public class InventoryClickEvent extends InventoryInteractEvent {
    /**
     * Holds a raw slot, a click type and an action fixed at construction; the slot, clicked
     * inventory and current item are worked out from the view on each call.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return getView().convertSlot(rawSlot); }
    public @Nullable Inventory getClickedInventory() { return getView().getInventory(rawSlot); }
    public @Nullable ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked == null ? null : clicked.getItem(getSlot());
    }
    public InventoryAction getAction() { return action; }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
