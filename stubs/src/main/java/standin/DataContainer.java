// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Keeps values as they are given: the stand-in's data types need no conversion. */
final class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    DataContainer copy() {
        DataContainer copy = new DataContainer();
        copy.values.putAll(values);
        return copy;
    }
}
