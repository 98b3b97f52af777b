// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.configuration;

import org.jetbrains.annotations.Nullable;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected @Nullable Configuration defaults;
    protected @Nullable MemoryConfigurationOptions options;

    public MemoryConfiguration() {
    }

    @Override
    public void addDefault(String path, @Nullable Object value) {
        // Bukkit throws IllegalArgumentException on a null path here; this stub skips that check.
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override public @Nullable Configuration getDefaults() { return defaults; }

    @Override
    public MemoryConfigurationOptions options() {
        if (options == null) options = new MemoryConfigurationOptions(this);
        return options;
    }
}
