/*
 * Extends IOException, so repository code can throw it through IO-declaring methods while callers
 * still get a key and placeholders to build a translated message.
 */
package net.lorletix.control.update;

import java.io.IOException;

/** A repository failure carrying a translation key and its placeholders. */
public final class RepositoryFailure extends IOException {

    private final String key;
    private final Object[] placeholders;

    public RepositoryFailure(String message, String key, Object... placeholders) {
        super(message);
        this.key = key;
        // A null varargs array becomes empty, so placeholders() never returns null.
        this.placeholders = placeholders == null ? new Object[0] : placeholders;
    }

    public String key() {
        return key;
    }

    public Object[] placeholders() {
        return placeholders;
    }
}
