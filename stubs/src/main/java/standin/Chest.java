// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import java.util.Arrays;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Any inventory: a menu, a player's own slots or the crafting grid shown when nothing is open. */
final class Chest implements Inventory {
    private final @Nullable InventoryHolder holder;
    private final ItemStack[] items;
    final Component title;

    Chest(@Nullable InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public @Nullable ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, @Nullable ItemStack item) { items[index] = item; }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public @Nullable InventoryHolder getHolder() { return holder; }
}
