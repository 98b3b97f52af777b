// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;
import standin.Meta;

/**
 * There is no equals or hashCode here, so two stacks are equal only when they are the same object,
 * unlike Bukkit, which compares type, amount and meta.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private @Nullable ItemMeta meta;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy, as in Bukkit: changes count only after setItemMeta. Null for AIR. */
    public @Nullable ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : Meta.of(type);
    }

    public boolean setItemMeta(@Nullable ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
