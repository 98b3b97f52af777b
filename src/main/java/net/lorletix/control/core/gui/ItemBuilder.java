package net.lorletix.control.core.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

//Item factory for menus.
public final class ItemBuilder {

    private final ItemStack stack;

    private ItemBuilder(final Material material, final int amount) {
        // An amount below 1 becomes 1. Unlike amount(), this does not cap at the maximum stack
        // size.
        this.stack = new ItemStack(material, Math.max(1, amount));
    }

    public static ItemBuilder of(final Material material) {
        return new ItemBuilder(material, 1);
    }

    public static ItemBuilder of(final Material material, final int amount) {
        return new ItemBuilder(material, amount);
    }

    public ItemBuilder amount(final int amount) {
        // Clamped to 1..max stack size: 100 on a 64-stack item gives 64, and 0 gives 1.
        stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), amount)));
        return this;
    }

    //Turns off the default italic unless the component sets it itself.
    public ItemBuilder name(final Component component) {
        if (component == null) return this;
        return meta(m -> m.displayName(component.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
    }

    public ItemBuilder lore(final List<Component> lines) {
        if (lines == null) return this;
        final List<Component> fixed = new ArrayList<>(lines.size());
        //null lines become empty ones; italic is off unless set
        for (final Component line : lines) {
            fixed.add(line == null ? Component.empty()
                    : line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE));
        }
        return meta(m -> m.lore(fixed));
    }

    //Lure enchant with the enchant line hidden, so the item just shines.
    public ItemBuilder glow(final boolean glow) {
        if (!glow) return this;
        return meta(m -> {
            // true allows any level. Level 1 is used only to produce the glint.
            m.addEnchant(Enchantment.LURE, 1, true);
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        });
    }

    //Sets every item flag, hiding the extra lines Minecraft would otherwise append.
    public ItemBuilder hideAll() {
        return meta(m -> m.addItemFlags(ItemFlag.values()));
    }

    public ItemBuilder skullOwner(final OfflinePlayer player) {
        if (player == null) return this;
        return meta(m -> {
            // Items that are not skulls are left unchanged.
            if (m instanceof SkullMeta skull) skull.setOwningPlayer(player);
        });
    }

    //Looks the head up by player name; blank names are ignored.
    public ItemBuilder skullOwner(final String name) {
        if (name == null || name.isBlank()) return this;
        return meta(m -> {
            if (m instanceof SkullMeta skull) {
                try {
                    skull.setPlayerProfile(Bukkit.createProfile(name));
                } catch (final Exception ignored) {
                    //the skull is left without an owner
                }
            }
        });
    }

    public <T, Z> ItemBuilder data(final NamespacedKey key, final PersistentDataType<T, Z> type, final Z value) {
        return meta(m -> m.getPersistentDataContainer().set(key, type, value));
    }

    public ItemBuilder meta(final Consumer<ItemMeta> consumer) {
        // getItemMeta returns a copy, so edits take effect only through setItemMeta; every meta
        // change goes through here. Materials with no meta, such as AIR, skip the consumer
        // silently.
        final ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            consumer.accept(meta);
            stack.setItemMeta(meta);
        }
        return this;
    }

    //Returns a clone; the builder stays usable for making siblings.
    public ItemStack build() {
        return stack.clone();
    }
}
