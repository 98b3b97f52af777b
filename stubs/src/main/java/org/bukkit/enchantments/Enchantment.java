// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
    /** Only used to make an item glint. */
    public static final Enchantment LURE = new Enchantment() {
    };
}
