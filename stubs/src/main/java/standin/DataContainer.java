// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.jetbrains.annotations.Nullable;

/** Keeps values as they are given: the stand-in's data types need no conversion. */
final class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }

    @Override
    public <P, C> @Nullable C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    @Override public boolean isEmpty() { return values.isEmpty(); }

    DataContainer copy() {
        DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
