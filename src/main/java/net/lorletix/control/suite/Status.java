package net.lorletix.control.suite;

/**
 * Where one suite plug-in stands on this server. Declaration order is display order: the suite
 * menu sorts by it, so what needs attention comes first.
 */
public enum Status {
    UPDATE_AVAILABLE("<gold>", "update-available"),
    UP_TO_DATE("<green>", "up-to-date"),
    AHEAD("<light_purple>", "ahead"),
    NOT_INSTALLED("<gray>", "not-installed"),
    LOCKED("<yellow>", "locked"),
    STAGED("<aqua>", "staged"),
    // Shown as "disabled", the same word ControlCommand.statusLabel uses, so chat and menus agree.
    OFF("<red>", "disabled"),
    UNKNOWN("<dark_gray>", "unknown");

    private final String colour;
    private final String word;

    Status(String colour, String word) {
        this.colour = colour;
        this.word = word;
    }

    /** A MiniMessage opening colour tag. */
    public String colour() {
        return colour;
    }

    /** The message key of the label, e.g. {@code plugin-status.update-available}. */
    public String key() {
        return "plugin-status." + word;
    }

    /**
     * Only a plain available update can be applied. A staged plug-in already waits for the
     * restart, so the menus treat STAGED on its own.
     */
    public boolean updatable() {
        return this == UPDATE_AVAILABLE;
    }
}
