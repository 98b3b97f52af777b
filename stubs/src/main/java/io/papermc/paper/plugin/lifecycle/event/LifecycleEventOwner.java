// Stand-in for the Paper API: only the members this plug-in calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface LifecycleEventOwner {
    PluginMeta getPluginMeta();
}
