package net.lorletix.control.suite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.util.TextUtil;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The suite products this server knows: the entries of catalog.yml (the admin's copy merged over
 * the jar's copy), then the products the manifest names, then installed plug-ins found by the
 * scanner.
 *
 * <p>Menus read it on the global thread while checks and scans write it on the async scheduler,
 * so writers are synchronised and readers take the published list, which is swapped whole.</p>
 */
public final class Catalog {

    /** The icon of a product whose icon is missing or is no item name ("plugin" in manifests). */
    private static final Material DEFAULT_ICON = Material.PAPER;

    /**
     * One product.
     *
     * @param id the {@code TextUtil.id} form, the key of the manifest's releases
     * @param pluginName the name its plugin.yml declares; never null
     * @param names {@code pluginName} first, then every former name of the product
     * @param displays the shown name by language code; {@code ""} holds the default
     * @param descriptions the description lines by language code; {@code ""} holds the default
     * @param command the command the "open" button runs, or {@code null}
     * @param order the catalogue position
     */
    public record Entry(String id, String pluginName, List<String> names, Map<String, String> displays,
                        Map<String, List<String>> descriptions, Tier tier, Material icon, String command,
                        int order) {

        /** The name for a locale tag such as {@code it_IT}; the default when untranslated. */
        public String display(String language) {
            String text = displays.get(languageCode(language));
            return text != null ? text : displays.get("");
        }

        /** The description for a locale tag; the default when untranslated. */
        public List<String> description(String language) {
            List<String> lines = descriptions.get(languageCode(language));
            return lines != null && !lines.isEmpty() ? lines : descriptions.getOrDefault("", List.of());
        }

        /** Whether {@code name} (any form) is one of this product's plug-in names. */
        boolean named(String name) {
            String wanted = TextUtil.id(name);
            if (wanted.isEmpty()) return false;
            if (id.equals(wanted)) return true;
            for (String known : names) {
                if (TextUtil.id(known).equals(wanted)) return true;
            }
            return false;
        }
    }

    private final Logger logger;
    /** Entries of catalog.yml, in file order. Guarded by this. */
    private List<Entry> fromFile = List.of();
    /** Entries added at run time, kept across reloads so a reload does not hide them. Guarded by this. */
    private final Map<String, Entry> discovered = new LinkedHashMap<>();
    private volatile List<Entry> entries = List.of();

    public Catalog(Logger logger) {
        this.logger = logger;
    }

    /** Every product, in catalogue order. */
    public List<Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Reads the {@code plugins:} section of both files. A field the admin's file lacks is taken
     * from the jar's copy, and products only the jar's copy lists are added after the admin's.
     *
     * @param userFile the admin's catalog.yml, or {@code null}
     * @param bundled the jar's catalog.yml, or {@code null}
     */
    public synchronized void load(ConfigFile userFile, YamlConfiguration bundled) {
        ConfigurationSection user = userFile == null ? null : userFile.raw().getConfigurationSection("plugins");
        ConfigurationSection shipped = bundled == null ? null : bundled.getConfigurationSection("plugins");

        // id -> {admin's section, jar's section}; admin's order first.
        Map<String, ConfigurationSection[]> products = new LinkedHashMap<>();
        collect(products, user, 0);
        collect(products, shipped, 1);

        List<Entry> list = new ArrayList<>();
        for (Map.Entry<String, ConfigurationSection[]> product : products.entrySet()) {
            list.add(read(product.getKey(), product.getValue()[0], product.getValue()[1], list.size()));
        }
        fromFile = List.copyOf(list);
        publish();
    }

    /**
     * Adds or refreshes a product the manifest names. A product of catalog.yml is never changed,
     * so what the admin wrote wins.
     */
    public synchronized void discover(String id, String pluginName, String display, Tier tier, String icon,
                                      List<String> description) {
        String key = TextUtil.id(id);
        if (key.isEmpty() || inFile(key) || inFile(pluginName)) return;
        String name = pluginName != null ? pluginName : display;
        discovered.put(key, build(key, name, List.of(), Map.of("", display != null ? display : name),
                Map.of("", List.copyOf(description)), tier, icon(icon), null, 0));
        publish();
    }

    /** Adds an installed plug-in no product names yet (catalog.auto-discover). */
    public synchronized void discoverInstalled(String pluginName) {
        for (Entry entry : entries) {
            if (entry.named(pluginName)) return;
        }
        discover(pluginName, pluginName, pluginName, Tier.FREE, null, List.of());
    }

    private boolean inFile(String name) {
        if (name == null) return false;
        for (Entry entry : fromFile) {
            if (entry.named(name)) return true;
        }
        return false;
    }

    /** Orders file entries first, then discovered ones that catalog.yml has not taken over since. */
    private void publish() {
        List<Entry> list = new ArrayList<>(fromFile);
        for (Entry entry : discovered.values()) {
            if (!inFile(entry.id()) && !inFile(entry.pluginName())) {
                list.add(new Entry(entry.id(), entry.pluginName(), entry.names(), entry.displays(),
                        entry.descriptions(), entry.tier(), entry.icon(), entry.command(), list.size()));
            }
        }
        entries = List.copyOf(list);
    }

    private static void collect(Map<String, ConfigurationSection[]> products, ConfigurationSection plugins, int slot) {
        if (plugins == null) return;
        for (String key : plugins.getKeys(false)) {
            ConfigurationSection section = plugins.getConfigurationSection(key);
            String id = TextUtil.id(key);
            if (section == null || id.isEmpty()) continue;
            products.computeIfAbsent(id, k -> new ConfigurationSection[2])[slot] = section;
        }
    }

    private Entry read(String id, ConfigurationSection user, ConfigurationSection shipped, int order) {
        String display = text(user, shipped, "display");
        String name = text(user, shipped, "name");
        if (name == null) name = display != null ? display : id;

        // "display-it", "description-de": the same "-<lang>" form as the manifest's changelogs.
        Map<String, String> displays = new LinkedHashMap<>();
        Map<String, List<String>> descriptions = new LinkedHashMap<>();
        displays.put("", display != null ? display : name);
        descriptions.put("", list(user, shipped, "description"));
        Set<String> keys = new LinkedHashSet<>();
        if (shipped != null) keys.addAll(shipped.getKeys(false));
        if (user != null) keys.addAll(user.getKeys(false));
        for (String key : keys) {
            String lower = key.toLowerCase(Locale.ROOT);
            String language = languageCode(lower.substring(lower.indexOf('-') + 1));
            if (language.isEmpty()) continue;
            if (lower.startsWith("display-")) {
                String text = text(user, shipped, key);
                if (text != null) displays.put(language, text);
            } else if (lower.startsWith("description-")) {
                descriptions.put(language, list(user, shipped, key));
            }
        }

        String iconName = text(user, shipped, "icon");
        Material icon = icon(iconName);
        if (iconName != null && Material.matchMaterial(iconName) == null) {
            logger.warning("catalog.yml: " + id + " has the icon " + iconName
                    + ", which is no item name; " + DEFAULT_ICON + " is shown instead.");
        }
        String command = text(user, shipped, "command");
        return build(id, name, list(user, shipped, "former-names"), displays, descriptions,
                Tier.of(text(user, shipped, "tier")), icon,
                command == null || command.isBlank() ? null : command.trim(), order);
    }

    private static Entry build(String id, String pluginName, List<String> formerNames, Map<String, String> displays,
                               Map<String, List<String>> descriptions, Tier tier, Material icon, String command,
                               int order) {
        List<String> names = new ArrayList<>();
        names.add(pluginName);
        for (String former : formerNames) {
            if (former != null && !former.isBlank() && !names.contains(former.trim())) names.add(former.trim());
        }
        return new Entry(id, pluginName, List.copyOf(names), Map.copyOf(displays), Map.copyOf(descriptions),
                tier, icon, command, order);
    }

    private static Material icon(String name) {
        Material material = name == null ? null : Material.matchMaterial(name);
        return material != null ? material : DEFAULT_ICON;
    }

    /** The section that sets {@code path}: the admin's first, then the jar's. */
    private static ConfigurationSection holder(ConfigurationSection user, ConfigurationSection shipped, String path) {
        if (user != null && user.get(path) != null) return user;
        if (shipped != null && shipped.get(path) != null) return shipped;
        return null;
    }

    private static String text(ConfigurationSection user, ConfigurationSection shipped, String path) {
        ConfigurationSection from = holder(user, shipped, path);
        return from == null ? null : from.getString(path);
    }

    private static List<String> list(ConfigurationSection user, ConfigurationSection shipped, String path) {
        ConfigurationSection from = holder(user, shipped, path);
        return from == null ? List.of() : List.copyOf(from.getStringList(path));
    }

    /** The same cut as {@code Release.languageCode}: "it_IT" and "it-IT" give "it", null gives "". */
    private static String languageCode(String tag) {
        if (tag == null) return "";
        String lower = tag.trim().toLowerCase(Locale.ROOT);
        int cut = lower.indexOf('_');
        if (cut < 0) cut = lower.indexOf('-');
        return cut < 0 ? lower : lower.substring(0, cut);
    }
}
