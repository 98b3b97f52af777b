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

    /** The service id bStats files the charts under; replace it with the one bStats gives the plug-in. */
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

    /** A pie chart; add it before {@link #start()}. */
    public void chart(String id, Supplier<String> value) {
        charts.add(new SimplePie(id, value::get));
    }

    /**
     * bStats starts reporting when it is built. It hands each report to the Bukkit scheduler,
     * which Folia refuses; then the reports stop on their own and the server is not affected.
     */
    public void start() {
        if (!enabled) return;
        bstats = new org.bstats.bukkit.Metrics(plugin, SERVICE_ID);
        charts.forEach(bstats::addCustomChart);
    }

    public void stop() {
        if (bstats == null) return;
        bstats.shutdown();
        bstats = null;
    }
}
