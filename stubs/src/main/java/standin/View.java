// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.jetbrains.annotations.Nullable;

/** Raw slots as in Bukkit: the top inventory first, then the player's 36 slots (hotbar last). */
record View(Chest top, Chest bottom, StandinPlayer player) implements InventoryView {
    @Override public Inventory getTopInventory() { return top; }
    public Component title() { return top.title; }

    @Override
    public @Nullable Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) return null;
        if (rawSlot < top.getSize()) return top;
        return rawSlot < top.getSize() + bottom.getSize() ? bottom : null;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int slot = rawSlot - top.getSize();
        return slot >= 27 ? slot - 27 : slot + 9;
    }
}
