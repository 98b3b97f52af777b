// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {
    /** Only used to make an item glint. */
    public static final Enchantment LURE = new Enchantment() {
        @Override public NamespacedKey getKey() { return NamespacedKey.minecraft("lure"); }
    };
}
