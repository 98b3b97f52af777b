// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.plugin;

import org.jetbrains.annotations.Nullable;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    void unregisterAll(Plugin plugin);
    <T> @Nullable T load(Class<T> service);
    <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
