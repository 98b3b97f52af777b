package net.lorletix.control.integration;

import net.lorletix.control.ControlCore;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;

/**
 * Optional link to the ShadowEssentials hub.
 *
 * <p>If the hub is missing or refuses the announcement, ShadowControl keeps working
 * and reports the outcome through {@link #status()} and {@link #statusKey()}.</p>
 *
 * <p>The hub's types are reached purely reflectively.</p>
 */
public final class SuiteBridge implements Listener {

    /** Binary name of the hub's plugin info class. */
    private static final String INFO_CLASS =
            "net.lorletix.essentials.api.suite.SuiteRegistry$PluginInfo";

    private final ControlCore core;
    private boolean announced;
    private String status = "absent";

    public SuiteBridge(ControlCore core) {
        this.core = core;
    }

    /** The raw outcome as plain text. */
    public String status() {
        return status;
    }

    /** Status resolved to a message key. */
    public String statusKey() {
        if (announced) {
            return "menu.status.header.hub-announced";
        }
        // The "present" prefix of the refusal text set in attach() selects the refused key, so
        // rewording that text changes which key is returned.
        return status.startsWith("present")
                ? "menu.status.header.hub-refused" : "menu.status.header.hub-absent";
    }

    public boolean announced() {
        return announced;
    }

    /** Announce now if the hub is already enabled; announce on {@code PluginEnableEvent} otherwise. */
    public void attach() {
        // Once announced, further calls do nothing until onPluginEnable clears the flag.
        if (announced) {
            return;
        }

        Plugin hub = Bukkit.getPluginManager().getPlugin("ShadowEssentials");
        if (hub == null || !hub.isEnabled()) {
            status = "absent";
            return;
        }

        try {
            // The hub is reached as core().suite() by reflection. A missing method or any
            // exception thrown along the way lands in the catch below.
            Object hubCore = hub.getClass().getMethod("core").invoke(hub);
            Object registry = hubCore.getClass().getMethod("suite").invoke(hubCore);
            // Loaded through the hub's class loader without initializing it, so the same class
            // object is used for the announce lookup below.
            Class<?> infoClass = Class.forName(INFO_CLASS, false, hub.getClass().getClassLoader());

            Object builder = infoClass.getMethod("builder", String.class).invoke(null, "shadowcontrol");
            // Each step asks the returned object for its class, so a builder that returns a
            // different object is still handled.
            builder = builder.getClass().getMethod("displayName", String.class).invoke(builder, "ShadowControl");
            builder = builder.getClass().getMethod("version", String.class).invoke(builder, core.version());
            builder = builder.getClass().getMethod("apiVersion", int.class).invoke(builder, 1);
            Object info = builder.getClass().getMethod("build").invoke(builder);

            registry.getClass().getMethod("announce", infoClass).invoke(registry, info);

            announced = true;
            status = "announced";
            core.logger().info("Announced to the Shadow suite hub.");
        } catch (Throwable reason) {
            // announced stays false here, so the next enable of the hub retries.
            status = "present, but the announcement was refused";
        }
    }

    @EventHandler
    public void onPluginEnable(final PluginEnableEvent event) {
        if (!event.getPlugin().getName().equals("ShadowEssentials")) {
            return;
        }

        // The hub was (re)enabled: forget any earlier announcement and announce again.
        announced = false;
        attach();
    }
}
