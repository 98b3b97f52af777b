// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.jetbrains.annotations.Nullable;

/** Only what the stand-in server reads from plugin.yml: name, version, main class and description. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final @Nullable String description;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this(pluginName, pluginVersion, mainClass, null);
    }

    /** The stand-in server's form, with the description. */
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass, @Nullable String description) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.description = description;
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    @Override public String getMainClass() { return main; }
    @Override public @Nullable String getDescription() { return description; }
    public String getFullName() { return name + " v" + version; }
}
