// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.jetbrains.annotations.Nullable;

/** The item types the plug-in names in code or in its YAML files. */
public enum Material {
    AIR, ARROW, BARRIER, BEACON, BLACK_STAINED_GLASS_PANE, BOOK, CHEST, CLOCK, COMPARATOR, COMPASS,
    EMERALD_BLOCK, ENDER_EYE, GRAY_CONCRETE, GRAY_DYE, GRAY_STAINED_GLASS_PANE,
    HOPPER, KNOWLEDGE_BOOK(1), LIGHT_BLUE_CONCRETE, LIGHT_BLUE_DYE, LIME_CONCRETE, LIME_DYE,
    LIME_STAINED_GLASS_PANE, NAME_TAG, OAK_DOOR, OBSERVER, ORANGE_CONCRETE, ORANGE_DYE,
    PAPER, PLAYER_HEAD, PURPLE_CONCRETE, REDSTONE_BLOCK, REDSTONE_TORCH, RED_CONCRETE, RED_DYE,
    SPYGLASS(1), TNT, WRITABLE_BOOK(1), WRITTEN_BOOK(16), YELLOW_CONCRETE, YELLOW_DYE;

    private final int maxStack;

    Material() { this(64); }
    Material(int maxStack) { this.maxStack = maxStack; }

    public int getMaxStackSize() { return maxStack; }
    public boolean isAir() { return this == AIR; }

    /** Exact enum name, as in Bukkit. */
    public static @Nullable Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return null;
        }
    }

    /** Lenient: a "minecraft:" prefix, any case, spaces or dashes for underscores. */
    public static @Nullable Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.startsWith("minecraft:") ? name.substring(10) : name;
        filtered = filtered.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        return getMaterial(filtered);
    }
}
