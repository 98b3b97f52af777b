package net.lorletix.control.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.control.core.json.Json;

/**
 * One published release of a plugin, as the manifest declares it.
 *
 * @param id the product id
 * @param version the published version
 * @param source the locator used to open the jar
 * @param size the jar's size in bytes, or {@code 0} when the manifest omits it
 * @param sha256 the jar's SHA-256, or {@code null}
 * @param released the release date it was published on
 * @param changelog the default changelog
 * @param minecraft the Minecraft versions it runs on
 * @param mandatory whether the release is flagged as required
 * @param requiresControl the minimum ShadowControl version it needs, or {@code null}
 * @param changelogs optional localized changelog overrides keyed by lowercase language code
 */
public record Release(
        String id,
        Version version,
        String source,
        long size,
        String sha256,
        String released,
        List<String> changelog,
        List<String> minecraft,
        boolean mandatory,
        String requiresControl,
        Map<String, List<String>> changelogs
) {

    public Release {
        // A null map becomes empty. The copy means later changes to the caller's map are not seen.
        changelogs = changelogs == null ? Map.of() : Map.copyOf(changelogs);
    }

    /** Creates a release without localized changelogs. */
    public Release(String id, Version version, String source, long size, String sha256,
                   String released, List<String> changelog, List<String> minecraft,
                   boolean mandatory, String requiresControl) {
        this(id, version, source, size, sha256, released, changelog, minecraft, mandatory,
                requiresControl, Map.of());
    }

    /** Returns the changelog matching {@code language}, or the default changelog. */
    public List<String> changelog(String language) {
        // "de_DE" looks up "de". A missing or empty translation falls back to the default
        // changelog.
        List<String> translated = changelogs.get(languageCode(language));
        return translated != null && !translated.isEmpty() ? translated : changelog;
    }

    /**
     * @param id the product id
     * @param raw the {@code latest} block (or the entry itself, in the flat layout)
     * @return the release, or {@code null} when the version or source is missing or unreadable
     */
    public static Release fromJson(String id, Object raw) {
        Map<String, Object> o = Json.asObject(raw);
        if (o.isEmpty()) return null;

        String version = Json.asString(o.get("version"), null);
        String source = Json.asString(o.get("url"), null);
        // "file" is used only when "url" is missing. A blank locator rejects the release, and a
        // kept one is trimmed.
        if (source == null) source = Json.asString(o.get("file"), null);
        if (version == null || source == null || source.isBlank()) return null;

        // A release whose version cannot be read cannot be compared, so it is dropped.
        Version parsed = Version.of(version);
        if (parsed.isUnknown()) return null;

        Map<String, List<String>> changelogs = new LinkedHashMap<>();
        // A key like "Changelog-pt_BR" is stored under "pt". At most 16 languages are kept, each
        // capped like the default changelog. A repeated language replaces the earlier lines.
        // "changelog-" alone gives no language and is skipped.
        for (Map.Entry<String, Object> entry : o.entrySet()) {
            String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase(Locale.ROOT);
            if (!key.startsWith("changelog-")) continue;
            String language = languageCode(key.substring("changelog-".length()));
            List<String> lines = cap(Json.asStringList(entry.getValue()), 40, 200);
            if (!language.isEmpty() && !lines.isEmpty() && changelogs.size() < 16) {
                changelogs.put(language, lines);
            }
        }

        return new Release(
                id,
                parsed,
                source.trim(),
                Json.asLong(o.get("size"), 0L),
                Json.asString(o.get("sha256"), null),
                trim(Json.asString(o.get("released"), null), 32),
                cap(Json.asStringList(o.get("changelog")), 40, 200),
                cap(Json.asStringList(o.get("minecraft")), 20, 32),
                Json.asBool(o.get("mandatory"), false),
                trim(Json.asString(o.get("requires-control"), null), 32),
                changelogs);
    }

    /**
     * Cuts at the first '_', or failing that the first '-'. For example "en-GB" gives "en" and
     * null gives "".
     */
    static String languageCode(String tag) {
        if (tag == null) return "";
        String lower = tag.trim().toLowerCase(Locale.ROOT);
        int cut = lower.indexOf('_');
        if (cut < 0) cut = lower.indexOf('-');
        return cut < 0 ? lower : lower.substring(0, cut);
    }

    /**
     * Keeps at most maxLines entries, each cut to maxChars. Null entries are dropped, so
     * List.copyOf never sees a null.
     */
    private static List<String> cap(List<String> values, int maxLines, int maxChars) {
        if (values.isEmpty()) return List.of();
        List<String> result = new ArrayList<>(Math.min(values.size(), maxLines));
        for (String value : values) {
            if (result.size() >= maxLines) break;
            String trimmed = trim(value, maxChars);
            if (trimmed != null) result.add(trimmed);
        }
        return List.copyOf(result);
    }

    private static String trim(String value, int maxChars) {
        if (value == null) return null;
        return value.length() <= maxChars ? value : value.substring(0, maxChars);
    }

    /**
     * @param serverVersion the running server's Minecraft version, e.g. {@code 1.21.4}
     * @return whether installing this release here is not known to be a mistake
     */
    public boolean supports(String serverVersion) {
        // Without a version list or a server version, nothing can rule the install out, so it
        // counts as supported.
        if (minecraft == null || minecraft.isEmpty() || serverVersion == null) {
            return true;
        }
        for (String pattern : minecraft) {
            if (pattern == null) {
                continue;
            }
            String wanted = pattern.trim();
            // "*" matches any server. Otherwise a prefix of whole segments matches, so "1.21"
            // accepts "1.21" and "1.21.4", but "1.2" does not.
            if (wanted.equals("*") || serverVersion.equals(wanted) || serverVersion.startsWith(wanted + ".")) {
                return true;
            }
        }
        return false;
    }

    /** @return whether a usable checksum was declared */
    public boolean hasChecksum() {
        return sha256 != null && sha256.length() == 64;
    }
}
