package net.lorletix.control.ai;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lorletix.control.ControlCore;
import net.lorletix.control.suite.PluginState;
import net.lorletix.control.suite.SuiteSnapshot;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The assistant's notebook: what this server is, and what each installed plugin does.
 *
 * <p>All of it is plain text under {@code ai/} in the data folder — one file per plugin, which
 * you can open, read and correct.
 *
 * <p>The assistant answers only about plugins that are installed. ShadowControl's own pack is
 * always active.
 */
public final class PromptLibrary {

    /**
     * Packs live in a subfolder so the admin file assistant.yml is never mistaken for a pack by
     * the ".yml" filter in load().
     */
    private static final String FOLDER = "ai";
    private static final String PACKS = FOLDER + "/packs";
    private static final String ASSISTANT = FOLDER + "/assistant.yml";

    private final ControlCore core;

    /**
     * These are volatile because serverContext() reads them without the lock, while load() writes
     * them under it.
     */
    private volatile String serverStory = "";
    private volatile String style = "";
    /**
     * Guarded by this object's lock. Keyed by the pack's id field, not its file name, and kept in
     * insertion order, so available() and the routing index follow the order the files were listed
     * in.
     */
    private final Map<String, PromptPack> packs = new LinkedHashMap<>();

    public PromptLibrary(final ControlCore core) {
        this.core = core;
    }

    public synchronized void load() {
        // Cleared first so that a pack file deleted since the last load disappears on reload.
        this.packs.clear();

        // Extract the defaults once. An admin edit is never overwritten: to start over, delete the
        // file and it is written again.
        this.extractIfMissing(ASSISTANT);
        // Extraction runs before reading, so a first start already sees every shipped pack.
        for (final String pack : bundledPacks()) {
            this.extractIfMissing(pack);
        }

        final File story = new File(this.core.configs().dataFolder(), ASSISTANT);
        if (story.isFile()) {
            final YamlConfiguration config = YamlConfiguration.loadConfiguration(story);
            this.serverStory = config.getString("server", "").trim();
            this.style = config.getString("style", "").trim();
        }

        final File directory = new File(this.core.configs().dataFolder(), PACKS);
        // The suffix check ignores case here. listFiles returns null when the folder is missing or
        // cannot be read, and that leaves no packs loaded.
        final File[] files = directory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (final File file : files) {
            final PromptPack pack = PromptPack.read(file);
            if (pack == null) {
                this.core.logger().warning("Unreadable prompt pack: " + file.getName());
                continue;
            }
            // Two files with the same id keep only the later one.
            this.packs.put(pack.id(), pack);
        }
    }

    /** Every pack shipped with this jar, read live from the code source — add one and it loads. */
    private List<String> bundledPacks() {
        try {
            // This is the jar or directory the plugin class was loaded from. A directory fails
            // isFile() and falls through to FALLBACK_PACKS.
            final URL source = this.core.plugin().getClass()
                    .getProtectionDomain().getCodeSource().getLocation();
            final File jar = new File(source.toURI());
            if (jar.isFile()) {
                final List<String> names = new ArrayList<>();
                try (ZipFile zip = new ZipFile(jar)) {
                    final Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        final String name = entries.nextElement().getName();
                        // Jar entry names always use '/', so the prefix matches on every platform.
                        // Unlike load(), this suffix check is case-sensitive.
                        if (name.startsWith(PACKS + "/") && name.endsWith(".yml")) {
                            names.add(name);
                        }
                    }
                }
                if (!names.isEmpty()) {
                    // Sorting makes the extraction order the same on every start.
                    Collections.sort(names);
                    return names;
                }
            }
        } catch (final Exception ignored) {
            // fall through to the static fallback
        }
        // Not run from a jar, or the jar listed no packs: the fallback list carries the shipped packs.
        return FALLBACK_PACKS;
    }

    private static final List<String> FALLBACK_PACKS = List.of(
            PACKS + "/shadowessentials.yml",
            PACKS + "/shadowcontrol.yml"
    );

    private void extractIfMissing(final String resource) {
        final File target = new File(this.core.configs().dataFolder(), resource);
        // Anything at the path, even a directory, blocks extraction.
        if (target.exists()) {
            return;
        }
        final File parent = target.getParentFile();
        // If the folder cannot be created, extraction is skipped silently and load() simply finds
        // fewer packs.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return;
        }
        try (InputStream in = this.core.plugin().getResource(resource)) {
            // A name the jar does not carry is skipped without a warning.
            if (in == null) {
                return;
            }
            try (OutputStream out = Files.newOutputStream(target.toPath())) {
                in.transferTo(out);
            }
        } catch (final IOException error) {
            this.core.logger().warning("Could not write " + resource + ": " + error.getMessage());
        }
    }

    /** Packs for plugins that are installed — the only ones the assistant answers about. */
    public synchronized List<PromptPack> available() {
        final List<PromptPack> result = new ArrayList<>();
        final SuiteSnapshot snapshot = this.core.updates().snapshot();
        for (final PromptPack pack : this.packs.values()) {
            final PluginState state = snapshot.get(pack.id());
            // ShadowControl documents itself and is always available; nothing else is answered
            // about unless the plugin it describes is actually installed here.
            final boolean installed = "shadowcontrol".equals(pack.id())
                    || (state != null && state.id().equals(pack.id()) && state.installed());
            if (installed) {
                result.add(pack);
            }
        }
        return result;
    }

    public synchronized PromptPack pack(final String id) {
        // The id is normalized the way PromptPack.read stores it, so " ShadowControl " finds
        // "shadowcontrol". Installation is not checked here.
        return id == null ? null : this.packs.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** Version of an installed plugin to quote next to its pack, or null when it is not installed. */
    private String versionOf(final String id) {
        final PluginState state = this.core.updates().snapshot().get(id);
        return state != null && state.installed() ? state.installedText() : null;
    }

    /** The routing list: one short line per pack the assistant may route to. */
    public String routingIndex() {
        final StringBuilder text = new StringBuilder(256);
        // available() takes the lock, so this method does not need it.
        for (final PromptPack pack : this.available()) {
            text.append(pack.indexLine()).append('\n');
        }
        return text.toString();
    }

    /** What the assistant is — the part that is always in the prompt. */
    public String serverContext() {
        final StringBuilder text = new StringBuilder(512);
        text.append("You are the assistant of the Minecraft server described below.\n\n");
        if (!this.serverStory.isBlank()) {
            text.append("# The server\n").append(this.serverStory).append("\n\n");
        }
        text.append("# How you answer\n");
        text.append("- In ").append(this.answerLanguage())
                .append(", unless the question is written in another language.\n");
        text.append("- Short: two or three sentences. This is a Minecraft chat, not a manual.\n");
        text.append("- No markdown formatting: the chat does not render it.\n");
        text.append("- If you quote a command, write it exactly as it appears below.\n");
        text.append("- If you do not know something about this server, say so and point to ")
                .append(HELP_COMMAND).append(".\n");
        text.append("- Never invent commands, permissions, prices or rules not written here.\n");
        if (!this.style.isBlank()) {
            text.append("- ").append(this.style).append('\n');
        }
        return text.toString();
    }

    /** The language the answer is written in: the messages resolver's own default, in plain English. */
    public String answerLanguage() {
        // For example "de_DE" becomes "de-DE" and then "German". A tag with no readable language
        // yields an empty name and falls back to English.
        final String tag = this.core.messages().defaultLocale();
        if (tag == null || tag.isBlank()) {
            return "English";
        }
        final Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
        final String name = locale.getDisplayLanguage(Locale.ENGLISH);
        return name != null && !name.isBlank() ? name : "English";
    }

    /** The text an answer-call gets: the server, then exactly the plugins that were routed. */
    public String answerContext(final List<PromptPack> packs) {
        final StringBuilder text = new StringBuilder(2048);
        text.append(this.serverContext());
        // An empty list switches to general Minecraft guidance instead of an empty plugins
        // section.
        if (!packs.isEmpty()) {
            text.append("\n# The plugins being discussed\n");
            text.append("What follows is the only reliable material about these plugins.\n\n");
            for (final PromptPack pack : packs) {
                // versionOf returns null for a plugin missing from the snapshot, and body() then
                // omits the version.
                text.append(pack.body(this.versionOf(pack.id()))).append('\n');
            }
        } else {
            text.append("\n# No plugin involved\n");
            text.append("The question is about Minecraft in general. Answer with what you know\n");
            text.append("about the game, without assuming anything about how this server is\n");
            text.append("set up: if the answer depends on the configuration, say so.\n");
        }
        return text.toString();
    }

    public synchronized String describe(final CommandSender viewer) {
        return this.core.messages().text(viewer, "info.value.topics",
                "active", String.valueOf(this.available().size()),
                "total", String.valueOf(this.packs.size()));
    }

    private static final String HELP_COMMAND = "/helpstaff";
}
