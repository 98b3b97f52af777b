// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/** A section backed by an ordered map: keys keep the file's order. */
public class MemorySection implements ConfigurationSection {
    /** A value with the comments written above and beside its key. */
    private static final class Entry {
        Object value;
        List<String> comments = List.of();
        List<String> inline = List.of();

        Entry(Object value) { this.value = value; }
    }

    private final Map<String, Entry> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** For a root configuration only. */
    protected MemorySection() {
        if (!(this instanceof Configuration configuration)) {
            throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        }
        this.fullPath = "";
        this.root = configuration;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    /** Removes every key; the loaders start from an empty root. */
    protected void clearValues() { map.clear(); }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        addValues(result, this, "", deep);
        Configuration defaults = root.getDefaults();
        // Defaults are appended after this section's own keys. Bukkit puts the defaults in first
        // and then overwrites them with set values, so the two differ in key order but not in
        // values.
        if (root.options().copyDefaults() && defaults != null
                && defaults.get(fullPath) instanceof ConfigurationSection section) {
            for (Map.Entry<String, Object> e : section.getValues(deep).entrySet()) result.putIfAbsent(e.getKey(), e.getValue());
        }
        return result;
    }

    private static void addValues(Map<String, Object> out, MemorySection section, String prefix, boolean deep) {
        for (Map.Entry<String, Entry> e : section.map.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue().value);
            if (deep && e.getValue().value instanceof MemorySection child) addValues(out, child, prefix + e.getKey() + ".", true);
        }
    }

    @Override public boolean contains(String path) { return contains(path, false); }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override public String getCurrentPath() { return fullPath; }
    @Override public Configuration getRoot() { return root; }

    @Override public @Nullable Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public @Nullable Object get(String path, @Nullable Object def) {
        if (path.isEmpty()) return this;
        // The separator is always '.'. Bukkit reads it from the root's options().pathSeparator(),
        // which can be changed; these options have no such setting.
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), false);
        if (section == null) return def;
        Entry entry = section.map.get(path.substring(dot + 1));
        return entry == null ? def : entry.value;
    }

    /** The section at a dotted path, made on the way if asked; null if missing or not a section. */
    private @Nullable MemorySection walk(String sectionPath, boolean create) {
        MemorySection section = this;
        for (String key : sectionPath.split("\\.", -1)) {
            Entry entry = section.map.get(key);
            if (entry != null && entry.value instanceof MemorySection next) {
                section = next;
            } else if (create) {
                section = (MemorySection) section.createSection(key);
            } else {
                return null;
            }
        }
        return section;
    }

    private @Nullable Entry entry(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), false);
        return section == null ? null : section.map.get(path.substring(dot + 1));
    }

    @Override
    public void set(String path, @Nullable Object value) {
        // A Map value is turned into a section here, whereas Bukkit's set stores the Map object
        // itself as the value.
        if (value instanceof Map<?, ?> values) {
            createSection(path, values);
            return;
        }
        // An empty path is not rejected here and is kept as a key, whereas Bukkit's set throws
        // IllegalArgumentException for it.
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), value != null);
        if (section == null) return;
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
            return;
        }
        Entry entry = section.map.get(key);
        if (entry == null) section.map.put(key, new Entry(value)); else entry.value = value;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path is accepted here, whereas Bukkit's createSection throws
        // IllegalArgumentException for it.
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : walk(path.substring(0, dot), true);
        String key = path.substring(dot + 1);
        MemorySection result = new MemorySection(section, key);
        Entry entry = section.map.get(key);
        if (entry == null) section.map.put(key, new Entry(result)); else entry.value = result;
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> child) {
                section.createSection(String.valueOf(e.getKey()), child);
            } else {
                section.set(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return section;
    }

    @Override
    public @Nullable String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public @Nullable String getString(String path, @Nullable String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public @Nullable List<?> getList(String path) {
        return getList(path, getDefault(path) instanceof List<?> list ? list : null);
    }

    @Override
    public @Nullable List<?> getList(String path, @Nullable List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    /** Never null; strings, numbers, booleans and characters become Strings, anything else is left out. */
    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) {
            // Number also lets BigInteger and BigDecimal through, which SnakeYAML can produce for
            // large values; Bukkit accepts only the boxed primitive types, so it leaves those out.
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public @Nullable ConfigurationSection getConfigurationSection(String path) {
        Object val = get(path, null);
        if (val != null) return val instanceof ConfigurationSection section ? section : null;
        return get(path, getDefault(path)) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public void addDefault(String path, @Nullable Object value) {
        root.addDefault(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    private @Nullable Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public List<String> getComments(String path) {
        Entry entry = entry(path);
        return entry == null ? List.of() : entry.comments;
    }

    @Override
    public List<String> getInlineComments(String path) {
        Entry entry = entry(path);
        return entry == null ? List.of() : entry.inline;
    }

    @Override
    public void setComments(String path, @Nullable List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.comments = comments == null ? List.of() : new ArrayList<>(comments);
    }

    @Override
    public void setInlineComments(String path, @Nullable List<String> comments) {
        Entry entry = entry(path);
        if (entry != null) entry.inline = comments == null ? List.of() : new ArrayList<>(comments);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + root.getClass().getSimpleName() + "']";
    }
}
