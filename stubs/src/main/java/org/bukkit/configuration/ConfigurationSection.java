// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/** Paths use '.' between keys, as in Bukkit. */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean contains(String path, boolean ignoreDefault);
    boolean isSet(String path);
    String getCurrentPath();
    @Nullable Configuration getRoot();
    @Nullable Object get(String path);
    @Nullable Object get(String path, @Nullable Object def);
    void set(String path, @Nullable Object value);
    ConfigurationSection createSection(String path);
    ConfigurationSection createSection(String path, Map<?, ?> map);
    @Nullable String getString(String path);
    @Nullable String getString(String path, @Nullable String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    /**
     * Bukkit also declares getDouble(String) with no default argument; this stub declares only the
     * two-argument form, so callers must pass a default.
     */
    double getDouble(String path, double def);
    long getLong(String path);
    long getLong(String path, long def);
    @Nullable List<?> getList(String path);
    @Nullable List<?> getList(String path, @Nullable List<?> def);
    List<String> getStringList(String path);
    @Nullable ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
    void addDefault(String path, @Nullable Object value);
    /** Comment lines above the key; null entries are blank lines. */
    List<String> getComments(String path);
    List<String> getInlineComments(String path);
    void setComments(String path, @Nullable List<String> comments);
    void setInlineComments(String path, @Nullable List<String> comments);
}
