package net.lorletix.control.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.control.core.json.Json;
import net.lorletix.control.core.util.TextUtil;
import net.lorletix.control.suite.Tier;

/**
 * The manifest read from the repository. It declares each managed plugin's current published
 * release and the product metadata that goes with it.
 *
 * <pre>{@code
 * {
 *   "notice": "Optional announcement shown before update approval.",
 *   "plugins": {
 *     "ShadowLobby": {
 *       "display": "ShadowLobby",
 *       "tier": "free",
 *       "icon": "plugin",
 *       "description": ["Short English description for the management window."],
 *       "latest": {
 *         "version": "2.1.0",
 *         "url": "https://downloads.example/ShadowLobby.jar",
 *         "size": 819200,
 *         "sha256": "…",
 *         "released": "2026-01-01",
 *         "changelog": ["New feature"]
 *       }
 *     }
 *   }
 * }
 * }</pre>
 *
 * <p>{@code plugins} may also be an array of entries, each carrying its own {@code id}. When an
 * entry has no {@code latest} block, the release fields are read from the entry itself.</p>
 *
 * @param releases the current release of each plugin, keyed by product id
 * @param products the product metadata in manifest order
 * @param notice an optional announcement line, or {@code null}
 */
public record Manifest(Map<String, Release> releases, List<Product> products, String notice) {

    /**
     * Caps how many products one manifest yields. Entries past the 200th product are never read,
     * so they get no release either.
     */
    private static final int MAX_PRODUCTS = 200;

    public record Product(String id, String pluginName, String display, Tier tier, String icon, List<String> description) {
    }

    /** An empty manifest. */
    public static Manifest empty() {
        return new Manifest(Map.of(), List.of(), null);
    }

    /**
     * Map layout uses each key as the id. Array layout reads each entry's "id" field. Both are
     * then read the same way.
     */
    public static Manifest parse(String body) {
        Map<String, Object> root = Json.asObject(Json.parse(body));
        String notice = Json.asString(root.get("notice"), null);
        Map<String, Release> releases = new LinkedHashMap<>();
        List<Product> products = new ArrayList<>();
        Object plugins = root.get("plugins");

        if (plugins instanceof Map<?, ?>) {
            for (Map.Entry<String, Object> entry : Json.asObject(plugins).entrySet()) {
                // Only entries that add a product count toward the cap. Entries that read() skips
                // (no id, empty object, empty normalised id) do not count.
                if (products.size() >= MAX_PRODUCTS) break;
                Map<String, Object> map = Json.asObject(entry.getValue());
                read(entry.getKey(), map, releases, products);
            }
        } else {
            for (Object item : Json.asArray(plugins)) {
                if (products.size() >= MAX_PRODUCTS) break;
                Map<String, Object> map = Json.asObject(item);
                read(Json.asString(map.get("id"), null), map, releases, products);
            }
        }
        // Map.copyOf keeps no insertion order, so manifest order survives only in products. The
        // notice is cut to 500 characters.
        return new Manifest(Map.copyOf(releases), List.copyOf(products),
                notice != null && notice.length() > 500 ? notice.substring(0, 500) : notice);
    }

    private static String cut(String value, int max) {
        if (value == null) return null;
        return value.length() <= max ? value : value.substring(0, max);
    }

    private static List<String> capLines(List<String> values) {
        // At most 6 lines of at most 120 characters each. For example, 9 lines keep the first 6.
        if (values.isEmpty()) return List.of();
        List<String> result = new ArrayList<>(Math.min(values.size(), 6));
        for (String value : values) {
            if (result.size() >= 6) break;
            result.add(cut(value, 120));
        }
        return List.copyOf(result);
    }

    private static void read(String rawId, Map<String, Object> map,
                             Map<String, Release> releases, List<Product> products) {
        // Entries without an id or without fields add neither a product nor a release.
        if (rawId == null || map.isEmpty()) return;

        // Two raw ids that normalise alike both add a product, but the later release replaces the
        // earlier one in releases.
        String id = TextUtil.id(rawId);
        if (id.isEmpty()) return;

        String display = Json.asString(map.get("display"), null);
        // "name" falls back to display. Display falls back to the name, then the id. With neither
        // set, display is the id and pluginName stays null.
        String pluginName = Json.asString(map.get("name"), display);
        products.add(new Product(
                id,
                cut(pluginName, 64),
                cut(display == null ? (pluginName == null ? id : pluginName) : display, 64),
                Tier.of(Json.asString(map.get("tier"), null)),
                cut(Json.asString(map.get("icon"), null), 64),
                capLines(Json.asStringList(map.get("description")))));

        Object latest = map.get("latest");
        // Without a "latest" object, the entry itself holds the release fields. A product is still
        // listed when no release can be read.
        Release release = Release.fromJson(id, latest instanceof Map<?, ?> ? latest : map);
        if (release != null) releases.put(id, release);
    }
}
