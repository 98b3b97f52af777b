// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataHolder;
import org.jetbrains.annotations.Nullable;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    /** Paper. */
    @Nullable Component displayName();
    /** Paper. */
    void displayName(@Nullable Component displayName);
    /** Paper. */
    @Nullable List<Component> lore();
    /** Paper. */
    void lore(@Nullable List<? extends Component> lore);
    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... itemFlags);
    ItemMeta clone();
}
