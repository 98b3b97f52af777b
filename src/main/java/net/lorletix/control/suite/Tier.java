package net.lorletix.control.suite;

import java.util.Locale;

/** The licence edition a suite product needs. */
public enum Tier {
    FREE("<green>"),
    PREMIUM("<gold>");

    private final String colour;

    Tier(String colour) {
        this.colour = colour;
    }

    /**
     * Reads a manifest or catalogue word. Null, blank or unknown text gives FREE, so a product
     * with a tier this version does not know still shows up.
     */
    public static Tier of(String raw) {
        if (raw == null) return FREE;
        for (Tier tier : values()) {
            if (tier.name().equalsIgnoreCase(raw.trim())) return tier;
        }
        return FREE;
    }

    /** A MiniMessage opening colour tag. */
    public String colour() {
        return colour;
    }

    /** The message key of the label, e.g. {@code tier.free}. */
    public String key() {
        return "tier." + name().toLowerCase(Locale.ROOT);
    }
}
