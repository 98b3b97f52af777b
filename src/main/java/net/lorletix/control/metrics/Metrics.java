package net.lorletix.control.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bstats.charts.SimplePie;
import org.bukkit.plugin.Plugin;

/**
 * Anonymous usage statistics through bStats, switched by {@code metrics.enabled}. When switched
 * off it does nothing at all. bStats also honours the server-wide plugins/bStats/config.yml.
 */
public final class Metrics {

    /** The plug-in's bStats id. */
    private static final int SERVICE_ID = 24391;

    private final Plugin plugin;
    private final boolean enabled;
    private final List<SimplePie> charts = new ArrayList<>();
    private org.bstats.bukkit.Metrics bstats;

    private Metrics(Plugin plugin, boolean enabled) {
        this.plugin = plugin;
        this.enabled = enabled;
    }

    /** Never null: a disabled instance takes every call and does nothing. */
    public static Metrics create(Plugin plugin, boolean enabled) {
        return new Metrics(plugin, enabled);
    }

    /** A pie chart; charts added before {@link #start()} go out with the first report. */
    public void chart(String id, Supplier<String> value) {
        if (!enabled) return;
        SimplePie chart = new SimplePie(id, value::get);
        charts.add(chart);
        if (bstats != null) bstats.addCustomChart(chart);
    }

    /**
     * bStats starts reporting when it is built. It hands each report to the Bukkit scheduler,
     * which Folia refuses; then the reports stop on their own and the server is not affected.
     */
    public void start() {
        if (!enabled || bstats != null) return;
        try {
            bstats = new org.bstats.bukkit.Metrics(plugin, SERVICE_ID);
            charts.forEach(bstats::addCustomChart);
        } catch (Throwable failure) {
            // Statistics must never keep the plug-in from starting.
            plugin.getLogger().warning("Could not start the usage statistics: " + failure.getMessage());
        }
    }

    public void stop() {
        if (bstats == null) return;
        bstats.shutdown();
        bstats = null;
    }
}
