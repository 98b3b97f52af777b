package net.lorletix.control.core.text;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.lorletix.control.core.config.ConfigFile;
import net.lorletix.control.core.config.ConfigService;

import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Every text shown to players: MiniMessage templates from lang/<locale>.yml, picked by the
 * receiver's locale, then the configured language (general.language), then en_US, whose copy in
 * the jar backs up keys missing on disk. A key found nowhere renders as the key itself.
 *
 * <p>Placeholders come as name/value pairs. A String value is MiniMessage, parsed on its own and
 * inserted; a Component is inserted as it is. Call-site placeholders win over MiniMessage's
 * standard tags of the same name (b, i, c and key are used). {@code <label>}, the command label,
 * is available in every text. A null receiver reads in the server's language.</p>
 */
public final class MessageService {

    private static final String FALLBACK = "en_US";
    private static final String KEY_PREFIX = "lang:";
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final Map<String, String> TIME_PATTERNS = Map.of(
            "date-time", "yyyy-MM-dd HH:mm",
            "day-time", "EEE HH:mm");

    private final ConfigService configs;
    //Language tag to key to template (a String or a List of Strings). Swapped whole on load.
    private volatile Map<String, Map<String, Object>> languages = Map.of();
    private volatile String defaultTag = FALLBACK;
    //Read before the command is registered (automation start logs it), so it needs a default.
    private volatile String label = "shadowcontrol";

    //Runs before the config files are loaded, so it reads nothing yet.
    public MessageService(final ConfigService configs) {
        this.configs = configs;
    }

    /**
     * Reads every lang/*.yml that ConfigService loaded. ConfigService cannot list its files, so the
     * folder is listed here.
     */
    public void load() {
        final Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        final File[] files = configs.folder("lang").listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            Arrays.sort(files);
            for (final File file : files) {
                final ConfigFile loaded = configs.get("lang/" + file.getName());
                if (loaded != null) found.put(file.getName().substring(0, file.getName().length() - 4), flatten(loaded.raw()));
            }
        }
        final Map<String, Object> english = new HashMap<>(flatten(configs.bundledYaml("lang/" + FALLBACK + ".yml")));
        english.putAll(found.getOrDefault(FALLBACK, Map.of()));
        found.put(FALLBACK, Map.copyOf(english));
        // Kept in file-name order, so the same-language match in nearest() is stable.
        languages = Collections.unmodifiableMap(found);
        final ConfigFile main = configs.main();
        final String wanted = main == null ? FALLBACK : main.getString("general.language", FALLBACK).trim();
        defaultTag = nearest(Locale.forLanguageTag(wanted.replace('_', '-')), FALLBACK);
    }

    // ------------------------------------------------------------- sending

    //Every line of a list-valued key is sent; a null receiver gets nothing.
    public void send(final CommandSender to, final String key, final Object... pairs) {
        if (to == null) return;
        for (final Component line : lines(to, key, pairs)) to.sendMessage(line);
    }

    public void sendLine(final CommandSender to, final Component line) {
        if (to != null) to.sendMessage(line);
    }

    public void sendRaw(final CommandSender to, final String miniMessage, final Object... pairs) {
        if (to != null) to.sendMessage(parse(miniMessage, pairs));
    }

    // ----------------------------------------------------------- rendering

    //A list-valued key renders as one component with line breaks.
    public Component render(final CommandSender viewer, final String key, final Object... pairs) {
        return Component.join(JoinConfiguration.newlines(), lines(viewer, key, pairs));
    }

    //One component per entry of a list-valued key, or per line of a single text.
    public List<Component> lines(final CommandSender viewer, final String key, final Object... pairs) {
        final Object template = template(viewer, key);
        if (template == null) return List.of(Component.text(key));
        final List<String> source = template instanceof List<?> list
                ? list.stream().map(String::valueOf).toList()
                : List.of(template.toString().split("\n"));
        final TagResolver resolver = resolver(pairs);
        final List<Component> out = new ArrayList<>(source.size());
        for (final String line : source) out.add(MINI.deserialize(line, resolver));
        return out;
    }

    //Plain text, for logs, word lists and values placed into other messages.
    public String text(final CommandSender viewer, final String key, final Object... pairs) {
        return plain(render(viewer, key, pairs));
    }

    //The plain text in the server's language.
    public String string(final String key) {
        return text(null, key);
    }

    public Component parse(final String miniMessage, final Object... pairs) {
        return MINI.deserialize(miniMessage == null ? "" : miniMessage, resolver(pairs));
    }

    //"lang:some.key" renders that key; anything else is MiniMessage text.
    public Component resolve(final CommandSender viewer, final String text, final Object... pairs) {
        if (text == null) return Component.empty();
        return isKey(text) ? render(viewer, text.substring(KEY_PREFIX.length()).trim(), pairs) : parse(text, pairs);
    }

    public Component button(final CommandSender viewer, final String labelKey, final String command, final String hoverKey) {
        return render(viewer, labelKey)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(render(viewer, hoverKey)));
    }

    public String plain(final Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    //A pattern from format.<name> in the viewer's language, with a built-in default.
    public String formatTime(final CommandSender viewer, final String formatName, final ZonedDateTime when) {
        final String fallback = TIME_PATTERNS.getOrDefault(formatName, TIME_PATTERNS.get("date-time"));
        final Object pattern = template(viewer, "format." + formatName);
        try {
            return DateTimeFormatter.ofPattern(pattern instanceof String p ? p : fallback, locale(viewer)).format(when);
        } catch (final RuntimeException badPattern) {
            return DateTimeFormatter.ofPattern(fallback, locale(viewer)).format(when);
        }
    }

    // ------------------------------------------------------------- locales

    public String label() {
        return label;
    }

    public void label(final String label) {
        this.label = label;
    }

    //The language of the file actually used for this receiver.
    public Locale locale(final CommandSender viewer) {
        return Locale.forLanguageTag(localeTagOf(viewer).replace('_', '-'));
    }

    /**
     * The tag of the file used for this receiver, such as "it_IT": a player gets the file of their
     * client's locale, or of the same language, or the server's language.
     */
    public String localeTagOf(final CommandSender viewer) {
        return viewer instanceof Player player ? nearest(player.locale(), defaultTag) : defaultTag;
    }

    public String defaultLocale() {
        return defaultTag;
    }

    // -------------------------------------------------------------- static

    //Exactly the prefix test: callers strip "lang:".length() characters after it.
    public static boolean isKey(final String text) {
        return text != null && text.startsWith(KEY_PREFIX);
    }

    /**
     * A sound by its constant name, such as "BLOCK_NOTE_BLOCK_PLING"; null for a blank or unknown
     * name. Sound.valueOf works whether Sound is an enum or, as on newer Paper, an interface.
     */
    @SuppressWarnings("deprecation")
    public static Sound soundOf(final String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return Sound.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (final RuntimeException unknown) {
            return null;
        }
    }

    // ------------------------------------------------------------- helpers

    private Object template(final CommandSender viewer, final String key) {
        final Map<String, Map<String, Object>> loaded = languages;
        for (final String tag : List.of(localeTagOf(viewer), defaultTag, FALLBACK)) {
            final Map<String, Object> language = loaded.get(tag);
            final Object template = language == null ? null : language.get(key);
            if (template != null) return template;
        }
        return null;
    }

    private String nearest(final Locale locale, final String otherwise) {
        final Map<String, Map<String, Object>> loaded = languages;
        for (final String tag : loaded.keySet()) {
            if (tag.equalsIgnoreCase(locale.toString())) return tag;
        }
        for (final String tag : loaded.keySet()) {
            if (tag.toLowerCase(Locale.ROOT).startsWith(locale.getLanguage().toLowerCase(Locale.ROOT) + "_")) return tag;
        }
        return otherwise;
    }

    /**
     * The label first, then the pairs: later entries win, so a pair may even replace the label.
     * The resolvers passed here take precedence over the standard tags, so a placeholder named "b"
     * is the placeholder, not bold.
     */
    private TagResolver resolver(final Object... pairs) {
        final TagResolver.Builder builder = TagResolver.builder().resolver(Placeholder.unparsed("label", label));
        // An odd trailing element has no value and is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            final Object value = pairs[i + 1];
            builder.resolver(Placeholder.component(String.valueOf(pairs[i]), value instanceof Component component
                    ? component : MINI.deserialize(value == null ? "" : String.valueOf(value))));
        }
        return builder.build();
    }

    //Dotted key to String or List of Strings; sections themselves are skipped.
    private static Map<String, Object> flatten(final ConfigurationSection section) {
        final Map<String, Object> out = new HashMap<>();
        if (section == null) return out;
        for (final String key : section.getKeys(true)) {
            final Object value = section.get(key);
            if (value instanceof ConfigurationSection || value == null) continue;
            out.put(key, value instanceof List<?> list
                    ? list.stream().filter(Objects::nonNull).map(String::valueOf).toList()
                    : value.toString());
        }
        return out;
    }
}
