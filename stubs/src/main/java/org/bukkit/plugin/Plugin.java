// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Gives a plug-in's data folder, bundled resources, logger, name and lifecycle handlers.
 */
public interface Plugin extends LifecycleEventOwner {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    @Nullable InputStream getResource(String filename);
    boolean isEnabled();
    Logger getLogger();
    String getName();
    /** Paper. */
    LifecycleEventManager<Plugin> getLifecycleManager();
}
