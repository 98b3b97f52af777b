package net.lorletix.control.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Owns the data folder: extracts bundled files, ports them, and keeps the loaded files keyed by
 * their path relative to the data folder.
 */
public final class ConfigService {

    //Extracted only when missing, then owned by the admin.
    private static final String[] BUNDLED = {
            "config.yml", "catalog.yml", "automation.yml",
            "lang/it_IT.yml", "lang/en_US.yml",
            "menus/suite.yml", "menus/plugin.yml", "menus/updates.yml", "menus/automation.yml"
    };

    //Example files copied out of the jar; they are never loaded.
    private static final String EXAMPLES = "esempi/";

    private static final String AI_ASSISTANT = "ai/assistant.yml";
    private static final String AI_PACKS = "ai/packs/";

    private final Plugin plugin;
    private final File dataFolder;
    /**
     * Keyed by relative path such as "menus/suite.yml". Insertion order keeps the BUNDLED files
     * ahead of the extra files found later in lang/ and menus/.
     */
    private final Map<String, ConfigFile> files = new LinkedHashMap<>();
    private final List<String> problems = new ArrayList<>();

    public ConfigService(final Plugin plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
    }

    //Extracts missing files, ports them to the shipped versions, writes the examples and loads everything.
    public void load() {
        // Starts from empty state, so a second load never keeps stale entries; only a file that no
        // longer parses gets its previous copy back below. created is cleared too, so justCreated
        // reflects only the latest load.
        final Map<String, ConfigFile> previous = Map.copyOf(files);
        problems.clear();
        files.clear();
        created.clear();
        // Without the data folder nothing can be extracted or loaded, so the load stops with one
        // problem and files stays empty.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            problems.add("Could not create the plugin data folder: " + dataFolder);
            return;
        }
        final List<String> shipped = shipped();
        // Extraction runs before porting and loading, so files missing from disk are in place by
        // the time they are ported and read.
        for (final String name : BUNDLED) extractIfMissing(name);
        for (final String name : shipped) {
            // AI files are extracted only when the jar has them. A missing one raises no problem,
            // unlike a missing BUNDLED file.
            if (name.startsWith("ai/")) extractQuietly(name);
        }
        portAll(shipped);
        extractExamples();
        // Only BUNDLED files that exist after extraction are registered. A failed extraction
        // leaves that name out, so get, main or catalog return null for it.
        for (final String name : BUNDLED) {
            final File file = new File(dataFolder, name);
            if (file.exists()) files.put(name, new ConfigFile(name, file));
        }
        // loadFolder skips ids already registered, so extra .yml files in lang/ and menus/ are
        // added without replacing the BUNDLED entries.
        loadFolder("lang");
        loadFolder("menus");
        // Runs last, once every file is registered, so per-file problems follow the service's own.
        // A file that no longer parses is reported and its previous copy stays in use, so a broken
        // edit keeps the earlier settings.
        for (final Map.Entry<String, ConfigFile> file : files.entrySet()) {
            problems.addAll(file.getValue().problems());
            if (!file.getValue().problems().isEmpty()) {
                file.setValue(previous.getOrDefault(file.getKey(), file.getValue()));
            }
        }
    }

    //Runs the porter over every shipped file, then writes its report.
    private void portAll(final List<String> shipped) {
        final ConfigPorter porter = new ConfigPorter(
                dataFolder,
                plugin.getName(),
                plugin.getPluginMeta().getVersion(),
                Map.of(), RETIRED_NOTES, Set.of(), line -> plugin.getLogger().info(line));
        for (final String name : shipped) {
            try {
                // Each file is ported on its own. An IOException for one is recorded and the rest
                // still run.
                porter.port(name, readResource(name), ConfigPorter.history(this::readResource, name));
            } catch (final IOException error) {
                problems.add("Could not update " + name + ": " + error.getMessage());
            }
        }
        // The report is written once, after every file, even when some failed.
        try {
            porter.writeReport();
        } catch (final IOException error) {
            problems.add("Could not write the PORTING file: " + error.getMessage());
        }
    }

    //Retired keys and the note explaining each one.
    static final Map<String, String> RETIRED_NOTES = Map.of(
            "plugins.shadowbasics",
            "ShadowBasics was renamed ShadowEssentials in 1.0.2, and its catalogue entry is now "
                    + "plugins.shadowessentials. The old entry is ignored. If you had changed its "
                    + "display name, icon, tier or description, set them again under plugins.shadowessentials.",
            "license.public-ip-url",
            "license.public-ip-url was removed: the public address now comes from the licence service.");

    //Rewrites the examples once per plugin version; a marker file records the last version written.
    private void extractExamples() {
        final String version = plugin.getPluginMeta().getVersion();
        // The examples are skipped only when the marker's trimmed text equals the running version
        // exactly.
        final File marker = new File(dataFolder, ".defaults/examples.version");
        try {
            if (marker.isFile()
                    && Files.readString(marker.toPath(), StandardCharsets.UTF_8).trim().equals(version)) {
                return;
            }
        } catch (final IOException ignored) {
            //fall through and rewrite the examples
        }
        final List<String> names = jarEntries(EXAMPLES);
        // With no example entries (unreadable jar or none shipped), nothing is written and no
        // marker is set, so the next start tries again.
        if (names.isEmpty()) return;
        int written = 0;
        for (final String name : names) {
            final String text = readResource(name);
            if (text == null) continue;
            final File target = new File(dataFolder, name);
            try {
                Files.createDirectories(target.getParentFile().toPath());
                // Overwrites existing files, so edits made inside esempi/ are lost at the next
                // version change.
                Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
                written++;
            } catch (final IOException error) {
                problems.add("Could not write the example " + name + ": " + error.getMessage());
            }
        }
        // The marker is written even if some examples failed, so those are retried only after the
        // version changes.
        try {
            Files.createDirectories(marker.getParentFile().toPath());
            Files.writeString(marker.toPath(), version, StandardCharsets.UTF_8);
        } catch (final IOException error) {
            //the next start writes the examples again; non fatal
            problems.add("Could not write " + marker.getName() + ": " + error.getMessage());
        }
        if (written > 0) {
            plugin.getLogger().info("Wrote " + written + " example file(s) in esempi/: the Italian "
                    + "version of the assistant is in esempi/it_IT/ai/. They are not loaded: copy "
                    + "them into ai/ to use them.");
        }
    }

    //Sorted file entries under one prefix, read from the plugin jar; empty if the jar can't be read.
    private List<String> jarEntries(final String prefix) {
        final List<String> found = new ArrayList<>();
        try {
            // A code source that is not a plain file (a directory, for instance) yields no
            // entries.
            final File jar = new File(plugin.getClass().getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (!jar.isFile()) return found;
            try (ZipFile zip = new ZipFile(jar)) {
                final Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    final ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                        found.add(entry.getName());
                    }
                }
            }
        } catch (final Exception unreadable) {
            // Any failure, even midway through the jar, gives an empty list rather than a partial
            // one.
            found.clear();
        }
        Collections.sort(found);
        return found;
    }

    /**
     * BUNDLED first, then the assistant, then the packs; portAll ports in this order.
     */
    private List<String> shipped() {
        final List<String> out = new ArrayList<>(List.of(BUNDLED));
        out.add(AI_ASSISTANT);
        out.addAll(bundledPacks());
        return out;
    }

    //Top-level packs in the jar; falls back to the packs already on disk.
    private List<String> bundledPacks() {
        final List<String> found = new ArrayList<>();
        try {
            final File jar = new File(plugin.getClass().getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (jar.isFile()) {
                try (ZipFile zip = new ZipFile(jar)) {
                    final Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        final String name = entries.nextElement().getName();
                        // Only .yml files directly under ai/packs/. "ai/packs/extra/a.yml" is
                        // skipped because a '/' follows the prefix.
                        if (name.startsWith(AI_PACKS) && name.endsWith(".yml")
                                && name.indexOf('/', AI_PACKS.length()) < 0) {
                            found.add(name);
                        }
                    }
                }
            }
        } catch (final Exception unreadable) {
            found.clear();
        }
        // When the jar yields no packs, the packs on disk still get ported (matched
        // case-insensitively). readResource then returns null for any not in the jar.
        if (found.isEmpty()) {
            final File[] onDisk = new File(dataFolder, AI_PACKS)
                    .listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
            if (onDisk != null) for (final File file : onDisk) found.add(AI_PACKS + file.getName());
        }
        Collections.sort(found);
        return found;
    }

    private void loadFolder(final String folder) {
        final File dir = new File(dataFolder, folder);
        // listFiles returns null when the folder is missing or unreadable.
        final File[] children = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (children == null) return;
        for (final File child : children) {
            final String id = folder + "/" + child.getName();
            files.computeIfAbsent(id, key -> new ConfigFile(key, child));
        }
    }

    /**
     * Null both when the resource is missing and when it can't be read; callers can't tell which.
     */
    private String readResource(final String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (final IOException ignored) {
            return null;
        }
    }

    //Files that were missing on disk during this load.
    private final Set<String> created = new LinkedHashSet<>();

    /**
     * True for names found missing during the last load, whether or not extracting them worked.
     */
    public boolean justCreated(final String name) { return created.contains(name); }

    private void extractIfMissing(final String name) {
        final File target = new File(dataFolder, name);
        if (target.exists()) return;
        // Recorded before writing, so a file whose extraction fails still counts as created.
        created.add(name);
        final File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            problems.add("Could not create folder " + parent);
            return;
        }
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) {
                problems.add("Bundled resource missing from the jar: " + name);
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (final IOException error) {
            problems.add("Could not write " + name + ": " + error.getMessage());
        }
    }

    //Like extractIfMissing, but reports nothing when the jar lacks the resource.
    private void extractQuietly(final String name) {
        final File target = new File(dataFolder, name);
        if (target.exists()) return;
        // The resource is read in full just to test presence, then opened again by
        // extractIfMissing.
        if (readResource(name) != null) { extractIfMissing(name); return; }
    }

    //The copy shipped in the jar, or null if it is missing.
    public YamlConfiguration bundledYaml(final String name) {
        try (InputStream in = plugin.getResource(name)) {
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (final IOException error) {
            problems.add("Could not read the bundled " + name + ": " + error.getMessage());
            return null;
        }
    }

    //Returns the loaded file, or registers a new one at that path.
    public ConfigFile open(final String name) {
        // The file need not exist on disk. The registration lasts until the next load() clears
        // files.
        final ConfigFile existing = files.get(name);
        if (existing != null) return existing;
        final ConfigFile opened = new ConfigFile(name, new File(dataFolder, name));
        files.put(name, opened);
        return opened;
    }

    public ConfigFile main() { return get("config.yml"); }

    public ConfigFile catalog() { return get("catalog.yml"); }

    public ConfigFile get(final String id) { return files.get(id); }

    public ConfigFile menu(final String name) { return files.get("menus/" + name + ".yml"); }

    public List<String> problems() { return problems; }

    public File dataFolder() { return dataFolder; }

    //A folder inside the data folder, created if missing.
    public File folder(final String name) {
        final File dir = new File(dataFolder, name);
        // The result of mkdirs is ignored, so the returned folder may not exist.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
