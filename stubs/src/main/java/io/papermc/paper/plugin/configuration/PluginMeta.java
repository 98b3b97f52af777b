// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();
    String getVersion();
}
