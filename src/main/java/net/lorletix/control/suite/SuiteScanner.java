package net.lorletix.control.suite;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.update.JarInspector;
import net.lorletix.control.update.Release;
import net.lorletix.control.update.Version;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Finds where each catalogue product stands. The work is split in two: {@link #refreshLoaded()}
 * asks the server which plug-ins it loaded and runs on the global thread; {@link #scan} reads the
 * jars on disk, never touches the Bukkit API, and may run on any thread, even twice at once.
 */
public final class SuiteScanner {

    /** A plug-in the server loaded, as the last {@link #refreshLoaded()} saw it. */
    private record Loaded(String name, Version version, boolean enabled) {
    }

    /** A jar and what its descriptor declares. */
    private record Found(Path path, String name, Version version) {
    }

    private final Catalog catalog;
    private final Logger logger;
    private final Path pluginsFolder;
    private final Path updateFolder;

    private volatile boolean autoDiscover = true;
    private volatile String prefix = "Shadow";
    /** Keyed by the {@code TextUtil.id} of the plug-in name, in the server's order. */
    private volatile Map<String, Loaded> loaded = Map.of();

    public SuiteScanner(Catalog catalog, Logger logger, Path pluginsFolder, Path updateFolder) {
        this.catalog = catalog;
        this.logger = logger;
        this.pluginsFolder = pluginsFolder;
        this.updateFolder = updateFolder;
    }

    /**
     * @param autoDiscover whether installed plug-ins named {@code prefix...} join the catalogue
     * @param prefix the start of the names to discover; blank discovers nothing
     */
    public void configure(boolean autoDiscover, String prefix) {
        this.autoDiscover = autoDiscover;
        this.prefix = prefix.trim();
    }

    public Path pluginsFolder() {
        return pluginsFolder;
    }

    public Path updateFolder() {
        return updateFolder;
    }

    /** Remembers the plug-ins the server loaded. Call it on the global thread. */
    public void refreshLoaded() {
        Map<String, Loaded> fresh = new LinkedHashMap<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            fresh.put(TextUtil.id(plugin.getName()), new Loaded(plugin.getName(),
                    Version.of(plugin.getPluginMeta().getVersion()), plugin.isEnabled()));
        }
        loaded = Map.copyOf(fresh);
    }

    /**
     * Reads plugins/ and the update folder and builds the snapshot.
     *
     * @param releases the manifest's releases by product id
     * @param repositoryDescription where the releases came from; the snapshot does not keep it,
     *                              since the menus ask the update service for it
     * @param error the fetch error, kept verbatim in the snapshot
     */
    public SuiteSnapshot scan(Map<String, Release> releases, String repositoryDescription, String error) {
        List<Found> installed = jars(pluginsFolder);
        List<Found> staged = jars(updateFolder);
        Map<String, Loaded> server = loaded;

        String start = prefix;
        if (autoDiscover && !start.isEmpty()) {
            for (Loaded plugin : server.values()) {
                if (plugin.name().startsWith(start)) catalog.discoverInstalled(plugin.name());
            }
            for (Found jar : installed) {
                if (jar.name().startsWith(start)) catalog.discoverInstalled(jar.name());
            }
        }

        List<PluginState> states = new ArrayList<>();
        for (Catalog.Entry entry : catalog.entries()) {
            states.add(state(entry, releases.get(entry.id()), installed, staged, server));
        }
        return new SuiteSnapshot(states, error);
    }

    private static PluginState state(Catalog.Entry entry, Release release, List<Found> installed,
                                     List<Found> staged, Map<String, Loaded> server) {
        String current = TextUtil.id(entry.pluginName());
        // The current name is tried first, so after a rename the new plug-in counts once it runs.
        Loaded running = null;
        for (String name : entry.names()) {
            running = server.get(TextUtil.id(name));
            if (running != null) break;
        }
        List<Found> mine = new ArrayList<>();
        Found currentJar = null;
        for (Found jar : installed) {
            if (!entry.named(jar.name())) continue;
            mine.add(jar);
            if (currentJar == null && TextUtil.id(jar.name()).equals(current)) currentJar = jar;
        }

        String installedName = running != null ? running.name()
                : currentJar != null ? currentJar.name() : mine.isEmpty() ? null : mine.get(0).name();
        if (installedName == null) {
            return new PluginState(entry, Status.NOT_INSTALLED, false, false, false,
                    null, null, null, null, null, release);
        }
        String installedId = TextUtil.id(installedName);
        Found jar = null;
        Path leftover = null;
        for (Found found : mine) {
            if (jar == null && TextUtil.id(found.name()).equals(installedId)) jar = found;
            // A former name still sitting next to the jar of the current name.
            if (leftover == null && currentJar != null && !TextUtil.id(found.name()).equals(current)) leftover = found.path();
        }
        Version version = running != null ? running.version() : jar.version();
        boolean renamed = !installedId.equals(current);

        // Paper installs update-folder jars by the name they declare, not by file name. For a
        // renamed plug-in the new jar already sits in plugins and waits for the restart.
        Found waiting = null;
        for (Found found : staged) {
            if (entry.named(found.name())) {
                waiting = found;
                break;
            }
        }
        if (waiting == null && renamed) waiting = currentJar;

        boolean enabled = running != null && running.enabled();
        // The scanner has no licence: a premium product that does not run is taken as locked.
        boolean locked = !enabled && entry.tier() == Tier.PREMIUM;

        Status status;
        if (waiting != null) {
            status = Status.STAGED;
        } else if (release != null && release.version().newerThan(version)) {
            // Before the running check: a plug-in that fails to start may be the one that needs it.
            status = Status.UPDATE_AVAILABLE;
        } else if (!enabled) {
            status = locked ? Status.LOCKED : Status.OFF;
        } else if (release == null || version.isUnknown()) {
            status = Status.UNKNOWN;
        } else if (version.newerThan(release.version())) {
            status = Status.AHEAD;
        } else {
            status = Status.UP_TO_DATE;
        }
        return new PluginState(entry, status, true, enabled, locked, installedName, version,
                waiting == null ? null : waiting.version(), jar == null ? null : jar.path(), leftover, release);
    }

    /** The jars of a folder that declare a plug-in, by file name. */
    private List<Found> jars(Path folder) {
        List<Found> found = new ArrayList<>();
        if (!Files.isDirectory(folder)) return found;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path path : stream) {
                JarInspector.JarInfo info = JarInspector.read(path);
                if (info != null) found.add(new Found(path, info.name(), info.version()));
            }
        } catch (IOException e) {
            logger.warning("Could not read " + folder + ": " + e.getMessage());
        }
        found.sort(Comparator.comparing(jar -> jar.path().getFileName().toString()));
        return found;
    }
}
