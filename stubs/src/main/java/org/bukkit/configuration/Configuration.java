// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration;

import org.jetbrains.annotations.Nullable;

public interface Configuration extends ConfigurationSection {
    @Override void addDefault(String path, @Nullable Object value);
    @Nullable Configuration getDefaults();
    ConfigurationOptions options();
}
