// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR
}
