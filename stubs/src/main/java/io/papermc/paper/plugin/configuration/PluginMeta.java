// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.configuration;

import org.jetbrains.annotations.Nullable;

public interface PluginMeta {
    String getName();
    String getMainClass();
    String getVersion();
    @Nullable String getDescription();

    default String getDisplayName() {
        return getName() + " v" + getVersion();
    }
}
