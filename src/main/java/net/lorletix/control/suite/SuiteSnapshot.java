package net.lorletix.control.suite;

import java.util.List;
import java.util.function.Predicate;

import net.lorletix.control.core.util.TextUtil;

/**
 * The result of one scan: one state per catalogue product, in catalogue order. Immutable, since
 * it is swapped whole and read from any thread.
 *
 * @param error the fetch error handed to the scan, verbatim, or {@code null}
 */
public record SuiteSnapshot(List<PluginState> plugins, String error) {

    public SuiteSnapshot {
        plugins = List.copyOf(plugins);
    }

    /** Before the first scan. */
    public static SuiteSnapshot empty() {
        return new SuiteSnapshot(List.of(), null);
    }

    /**
     * The state of a product by id in any form, or by one of its plug-in names ("ShadowBasics"
     * finds ShadowEssentials); {@code null} when unknown.
     */
    public PluginState get(String id) {
        String wanted = TextUtil.id(id);
        for (PluginState state : plugins) {
            if (state.id().equals(wanted)) return state;
        }
        for (PluginState state : plugins) {
            if (state.entry().named(wanted)) return state;
        }
        return null;
    }

    public List<PluginState> installed() {
        return filter(PluginState::installed);
    }

    public List<PluginState> updatable() {
        return filter(state -> state.status().updatable());
    }

    public List<PluginState> staged() {
        return filter(state -> state.status() == Status.STAGED);
    }

    /** How many products are running. */
    public int running() {
        return filter(PluginState::running).size();
    }

    private List<PluginState> filter(Predicate<PluginState> keep) {
        return plugins.stream().filter(keep).toList();
    }
}
