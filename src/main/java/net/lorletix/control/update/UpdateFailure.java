package net.lorletix.control.update;

/**
 * A release that will not install. Carries an English sentence and, optionally, a language-file
 * key with its placeholders.
 */
public final class UpdateFailure extends Exception {

    private final String key;
    private final Object[] placeholders;

    public UpdateFailure(String sentence) {
        // Passes a null key and no placeholders.
        this(sentence, null);
    }

    public UpdateFailure(String sentence, String key, Object... placeholders) {
        // No cause, suppression disabled and no stack trace captured. The failure carries only its
        // sentence, key and placeholders.
        super(sentence, null, false, false);
        this.key = key;
        // A null array becomes empty. A given array is kept as is.
        this.placeholders = placeholders == null ? new Object[0] : placeholders;
    }

    /** @return the language-file key, or {@code null} when none was given */
    public String key() {
        return key;
    }

    public Object[] placeholders() {
        return placeholders;
    }
}
