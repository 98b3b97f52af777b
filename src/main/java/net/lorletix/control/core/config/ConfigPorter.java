package net.lorletix.control.core.config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Brings the admin's copy of a shipped file up to the jar's version: keys new in the jar are added
 * with their shipped value, the admin's values are never changed, renamed keys carry their value
 * to the new name and retired keys are removed with a note. What changed goes to PORTING.txt. The
 * copy of each file shipped last time is kept in .defaults/ as the base that tells new keys from
 * keys the admin removed.
 */
public final class ConfigPorter {

    private static final String REPORT = "PORTING.txt";

    private final File dataFolder;
    private final String pluginName;
    private final String version;
    private final Map<String, String> renamed;
    private final Map<String, String> retiredNotes;
    private final Set<String> adminOwned;
    private final Consumer<String> log;
    //Per file, the lines of the report, in porting order.
    private final Map<String, List<String>> changes = new LinkedHashMap<>();
    private int added;
    private int moved;
    private int retired;

    /**
     * @param renamed      old path to new path
     * @param retiredNotes retired path to the note that explains it; checked in every file
     * @param adminOwned   sections the admin fills alone, never completed from the jar
     */
    public ConfigPorter(final File dataFolder, final String pluginName, final String version,
                        final Map<String, String> renamed, final Map<String, String> retiredNotes,
                        final Set<String> adminOwned, final Consumer<String> log) {
        this.dataFolder = dataFolder;
        this.pluginName = pluginName;
        this.version = version;
        this.renamed = renamed;
        this.retiredNotes = retiredNotes;
        this.adminOwned = adminOwned;
        this.log = log;
    }

    /**
     * Earlier shipped copies of a file, oldest first. The jar carries none, so this is empty and
     * port() relies on the copy it keeps in .defaults/.
     */
    public static List<String> history(final Function<String, String> resourceReader, final String name) {
        return List.of();
    }

    /**
     * Ports one file. Nothing happens when the jar lacks it or the admin has no copy yet. A copy
     * that is not valid YAML is left untouched and reported as an IOException.
     */
    public void port(final String name, final String shippedText, final List<String> history) throws IOException {
        final File file = new File(dataFolder, name);
        if (shippedText == null || !file.isFile()) return;
        final YamlConfiguration admin = new YamlConfiguration();
        final YamlConfiguration shipped = new YamlConfiguration();
        try {
            admin.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            shipped.loadFromString(shippedText);
        } catch (final InvalidConfigurationException broken) {
            throw new IOException("not valid YAML, so it was left as it is", broken);
        }
        // Keys shipped last time (.defaults/<name>); history is always empty. Such a key missing
        // from the admin's copy was removed on purpose, as a deleted "restart.before.1m" entry
        // would be, so it stays out.
        final File base = new File(dataFolder, ".defaults/" + name);
        final Set<String> known = new HashSet<>();
        if (base.isFile()) {
            final YamlConfiguration old = new YamlConfiguration();
            try {
                old.loadFromString(Files.readString(base.toPath(), StandardCharsets.UTF_8));
                known.addAll(old.getKeys(true));
            } catch (final InvalidConfigurationException unreadable) {
                //an unreadable base only means more keys count as new
            }
        }
        final List<String> lines = new ArrayList<>();
        for (final Map.Entry<String, String> move : renamed.entrySet()) {
            if (admin.isSet(move.getKey()) && !admin.isSet(move.getValue())) {
                admin.set(move.getValue(), admin.get(move.getKey()));
                admin.set(move.getKey(), null);
                lines.add("  > " + move.getKey() + " is now " + move.getValue() + " (your value was kept)");
                moved++;
            }
        }
        for (final Map.Entry<String, String> note : retiredNotes.entrySet()) {
            if (admin.isSet(note.getKey())) {
                admin.set(note.getKey(), null);
                lines.add("  - " + note.getKey() + ": " + note.getValue());
                retired++;
            }
        }
        for (final String path : shipped.getKeys(true)) {
            if (shipped.isConfigurationSection(path) || admin.isSet(path) || known.contains(path)
                    || retiredNotes.containsKey(path) || owned(path) || blocked(admin, path)) continue;
            admin.set(path, shipped.get(path));
            lines.add("  + " + path + " (new, set to the default)");
            added++;
        }
        if (!lines.isEmpty()) {
            Files.writeString(file.toPath(), admin.saveToString(), StandardCharsets.UTF_8);
            changes.put(name, lines);
        }
        // The base is refreshed only after the admin's copy is written, so a failed write leaves
        // the new keys to be added next time.
        if (!base.isFile() || !Files.readString(base.toPath(), StandardCharsets.UTF_8).equals(shippedText)) {
            Files.createDirectories(base.getParentFile().toPath());
            Files.writeString(base.toPath(), shippedText, StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes PORTING.txt and logs a one-line summary. When nothing changed, the previous report is
     * left in place.
     */
    public void writeReport() throws IOException {
        if (changes.isEmpty()) return;
        final StringBuilder out = new StringBuilder()
                .append(pluginName).append(' ').append(version).append(": files brought up to date on ")
                .append(LocalDate.now()).append(".\n")
                .append("+ added with the default value, > renamed, - removed (with the reason).\n");
        for (final Map.Entry<String, List<String>> file : changes.entrySet()) {
            out.append('\n').append(file.getKey()).append('\n');
            for (final String line : file.getValue()) out.append(line).append('\n');
        }
        Files.writeString(new File(dataFolder, REPORT).toPath(), out.toString(), StandardCharsets.UTF_8);
        log.accept("Updated " + changes.size() + " file(s) to version " + version + ": " + added + " key(s) added, "
                + moved + " renamed, " + retired + " removed. Details in " + REPORT + ".");
    }

    private boolean owned(final String path) {
        for (final String section : adminOwned) {
            if (path.equals(section) || path.startsWith(section + ".")) return true;
        }
        return false;
    }

    //A value the admin put where the jar has a section is kept, not replaced by the section.
    private static boolean blocked(final YamlConfiguration admin, final String path) {
        for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
            final String parent = path.substring(0, dot);
            if (admin.isSet(parent) && !admin.isConfigurationSection(parent)) return true;
        }
        return false;
    }
}
