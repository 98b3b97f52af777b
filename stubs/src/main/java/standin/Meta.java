// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.jetbrains.annotations.Nullable;

/** Item meta of the stand-in server; a player head gets a SkullMeta, as in Paper. */
public class Meta implements ItemMeta {
    private @Nullable Component name;
    private @Nullable List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private DataContainer data = new DataContainer();

    public static ItemMeta of(Material type) {
        // Only a player head gets a subtype here. Paper also gives other materials their own meta,
        // such as BookMeta or LeatherArmorMeta.
        return type == Material.PLAYER_HEAD ? new Skull() : new Meta();
    }

    @Override public @Nullable Component displayName() { return name; }
    @Override public void displayName(@Nullable Component displayName) { name = displayName; }
    @Override public @Nullable List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(@Nullable List<? extends Component> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // ignoreLevelRestriction is ignored and any level is stored. Bukkit rejects an
        // out-of-range level and returns false unless the flag is true.
        return !Integer.valueOf(level).equals(enchants.put(ench, level));
    }

    @Override public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public Meta clone() {
        try {
            Meta copy = (Meta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static final class Skull extends Meta implements SkullMeta {
        private @Nullable OfflinePlayer owner;
        private @Nullable PlayerProfile profile;

        @Override
        public boolean setOwningPlayer(@Nullable OfflinePlayer player) {
            owner = player;
            return true;
        }

        @Override public void setPlayerProfile(@Nullable PlayerProfile playerProfile) { profile = playerProfile; }
        @Override public Skull clone() { return (Skull) super.clone(); }
    }
}
