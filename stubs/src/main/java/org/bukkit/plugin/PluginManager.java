// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jetbrains.annotations.Nullable;

public interface PluginManager {
    @Nullable Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    void callEvent(Event event);
    void registerEvents(Listener listener, Plugin plugin);
}
