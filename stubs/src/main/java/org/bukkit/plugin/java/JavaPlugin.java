// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.jetbrains.annotations.Nullable;
import standin.Lifecycle;

public abstract class JavaPlugin implements Plugin {
    private boolean enabled;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private final Lifecycle lifecycle = new Lifecycle();

    /**
     * The body is empty here, while Bukkit's constructor throws unless a plugin class loader
     * loaded the class, so this stub can be built with new.
     */
    public JavaPlugin() {
    }

    /**
     * Paper's loader does this through package-private code before onLoad; the stand-in server
     * (or a test) calls it right after the constructor.
     */
    public final void init(PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Runs onEnable or onDisable when the state changes, as in Bukkit. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final PluginMeta getPluginMeta() { return description; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final LifecycleEventManager<Plugin> getLifecycleManager() { return lifecycle; }

    protected final ClassLoader getClassLoader() { return getClass().getClassLoader(); }

    /**
     * No null check on filename here, where Bukkit throws IllegalArgumentException for a null
     * name.
     */
    @Override
    public @Nullable InputStream getResource(String filename) {
        try {
            URL url = getClassLoader().getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException ex) {
            return null;
        }
    }

    public void onLoad() { }
    public void onEnable() { }
    public void onDisable() { }

    @Override public String toString() { return description.getFullName(); }
}
