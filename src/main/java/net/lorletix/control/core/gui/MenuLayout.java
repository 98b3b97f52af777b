package net.lorletix.control.core.gui;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.text.MessageService;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * What menus/<name>.yml changes in a menu: title, rows, filler, the content slots and, per item id,
 * items.<id>.slot, .material and .name. Every value falls back to the default the menu passes, so
 * a missing file (null) or an empty one gives the built-in layout. Texts are MiniMessage, or
 * "lang:<key>" for a message key. A slot outside the inventory, such as -1, hides the item.
 */
public final class MenuLayout {

    private final ConfigFile file;
    private final MessageService messages;

    //Built on every ControlCore.menu() call, so it only keeps its arguments.
    public MenuLayout(final ConfigFile file, final MessageService messages) {
        this.file = file;
        this.messages = messages;
    }

    public Component title(final Player viewer, final String fallback, final Object... pairs) {
        return text(viewer, "title", fallback, pairs);
    }

    public Component text(final Player viewer, final String path, final String fallback, final Object... pairs) {
        return messages.resolve(viewer, string(path, fallback), pairs);
    }

    public String string(final String path, final String fallback) {
        return file == null ? fallback : file.getString(path, fallback);
    }

    public int rows(final int fallback) {
        return file == null ? fallback : file.getInt("rows", fallback);
    }

    //The black pane by default; "none" leaves empty slots empty.
    public ItemStack filler() {
        final String name = string("filler", null);
        if (name == null) return Menu.glass();
        if (name.trim().toLowerCase(Locale.ROOT).equals("none")) return null;
        final Material material = Material.matchMaterial(name.trim());
        return material == null ? Menu.glass()
                : ItemBuilder.of(material).name(Component.text(" ")).hideAll().build();
    }

    /**
     * The slots that list content, from content-slots ("10-16,19-25"). Never empty: a missing or
     * unreadable value gives the inner grid (columns 1-7 of every row but the first and last), or
     * every slot when the menu is too small to have one.
     */
    public int[] contentSlots(final int rows) {
        final int[] configured = Slots.parse(string("content-slots", null));
        if (configured.length > 0) return configured;
        final int size = Math.max(1, Math.min(6, rows));
        if (size < 3) {
            final int[] all = new int[size * 9];
            for (int i = 0; i < all.length; i++) all[i] = i;
            return all;
        }
        final int[] grid = new int[(size - 2) * 7];
        for (int row = 1, i = 0; row < size - 1; row++) {
            for (int column = 1; column <= 7; column++) grid[i++] = row * 9 + column;
        }
        return grid;
    }

    public int slot(final String id, final int fallback) {
        return file == null ? fallback : file.getInt("items." + id + ".slot", fallback);
    }

    public Material material(final String id, final Material fallback) {
        final String name = string("items." + id + ".material", null);
        final Material material = name == null ? null : Material.matchMaterial(name.trim());
        return material == null ? fallback : material;
    }

    public Component name(final String id, final Player viewer, final String fallbackName, final Object... pairs) {
        return text(viewer, "items." + id + ".name", fallbackName, pairs);
    }

    //The menu's lore always wins: it is live information.
    public ItemStack icon(final String id, final Player viewer, final Material fallback, final String fallbackName,
                          final List<Component> lore, final boolean glow, final Object... pairs) {
        return ItemBuilder.of(material(id, fallback)).name(name(id, viewer, fallbackName, pairs))
                .lore(lore).glow(glow).hideAll().build();
    }

    //The "nothing to show" item, layout id "empty".
    public ItemStack emptyIcon(final Player viewer, final String fallbackName) {
        return icon("empty", viewer, Material.BARRIER, fallbackName, null, false);
    }
}
