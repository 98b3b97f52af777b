// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    public static @Nullable NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) return null;
        int colon = string.indexOf(':');
        return colon < 0 ? minecraft(string) : new NamespacedKey(colon == 0 ? MINECRAFT : string.substring(0, colon), string.substring(colon + 1));
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }

    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return namespace.hashCode() * 31 + key.hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
