// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** Only what the stand-in server reads from plugin.yml: name, version and main class. */
public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
}
