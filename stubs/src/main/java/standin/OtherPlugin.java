// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.Nullable;

/** Another plug-in of the server: listed as enabled with its name and version; none of its code runs. */
final class OtherPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private final Lifecycle lifecycle = new Lifecycle();

    OtherPlugin(PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    @Override public File getDataFolder() { return dataFolder; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public PluginMeta getPluginMeta() { return description; }
    @Override public @Nullable InputStream getResource(String filename) { return null; }
    @Override public boolean isEnabled() { return true; }
    @Override public Logger getLogger() { return logger; }
    @Override public String getName() { return description.getName(); }
    @Override public LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }
    @Override public String toString() { return description.getFullName(); }
}
