package net.lorletix.control.core.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * The only route from inventory events to menus: an inventory whose holder is a {@link Menu} gets
 * its clicks and closes passed on, and items stay where they are unless the menu allows moving
 * them. Nothing else routes menu clicks, since Menu's 100 ms throttle would hide a second route.
 */
public final class MenuManager implements Listener {

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        final int raw = event.getRawSlot();
        final boolean top = raw >= 0 && raw < event.getInventory().getSize();
        // A click below can still move items into the menu: shift-click, or a double click that
        // collects matching items from every slot.
        final boolean movesIn = event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR;
        if (top ? !menu.allowsItemMovement(raw) : movesIn && !menu.allowsExternalInsert()) {
            event.setCancelled(true);
        }
        try {
            menu.handleClick(event);
        } catch (final RuntimeException error) {
            menu.core.errors().report(error, "menu click " + menu.getClass().getSimpleName());
        }
    }

    @EventHandler
    public void onDrag(final InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        final int size = event.getInventory().getSize();
        for (final int raw : event.getRawSlots()) {
            if (raw < size && !menu.allowsItemMovement(raw)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void onClose(final InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        try {
            menu.onClose();
        } catch (final RuntimeException error) {
            menu.core.errors().report(error, "menu close " + menu.getClass().getSimpleName());
        }
    }
}
