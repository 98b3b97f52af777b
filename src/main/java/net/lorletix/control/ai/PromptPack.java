package net.lorletix.control.ai;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Everything the assistant knows about one plugin, read from one pack file.
 *
 * <p>Keys: id, plugin, summary, keywords, commands, howto. Unknown keys are ignored.
 */
public record PromptPack(
        String id,
        String plugin,
        String summary,
        List<String> keywords,
        List<String> commands,
        String howto
) {

    /**
     * Returns null instead of throwing for an unreadable file or missing required keys. load()
     * logs it and skips the pack.
     */
    public static PromptPack read(final File file) {
        try {
            final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            final String id = config.getString("id", "");
            final String plugin = config.getString("plugin", "");
            final String summary = config.getString("summary", "");
            // id, plugin and summary are required. keywords, commands and howto may be absent.
            if (id.isBlank() || plugin.isBlank() || summary.isBlank()) {
                return null;
            }
            return new PromptPack(
                    id.trim().toLowerCase(Locale.ROOT),
                    plugin.trim(),
                    summary.trim(),
                    List.copyOf(config.getStringList("keywords")),
                    List.copyOf(config.getStringList("commands")),
                    config.getString("howto", "").trim()
            );
        } catch (final Exception unreadable) {
            return null;
        }
    }

    /** One line for the router: enough to pick, short enough to be cheap. */
    public String indexLine() {
        final StringBuilder line = new StringBuilder();
        line.append(this.id).append(" - ").append(this.summary);
        if (!this.keywords.isEmpty()) {
            line.append(" (").append(String.join(", ", this.keywords)).append(')');
        }
        return line.toString();
    }

    /** The full text that goes into an answer-call, with the given version if there is one. */
    public String body(final String version) {
        final StringBuilder text = new StringBuilder(512);
        text.append("## ").append(this.plugin);
        if (version != null && !version.isBlank()) {
            text.append(" (version ").append(version).append(')');
        }
        text.append('\n').append(this.summary).append('\n');
        if (!this.commands.isEmpty()) {
            text.append("\nCommands:\n");
            for (final String command : this.commands) {
                text.append("- ").append(command).append('\n');
            }
        }
        if (!this.howto.isBlank()) {
            text.append('\n').append(this.howto).append('\n');
        }
        return text.toString();
    }

    /** A rough token count: about four characters per token. */
    public int roughTokens() {
        // The version is left out because a blank version is omitted from body(). For example, a
        // 400-character body gives 100. Bodies under four characters still count 1.
        return Math.max(1, this.body("").length() / 4);
    }

    /** Whether the question names this pack's id, plugin or one of its keywords. */
    public boolean mentions(final String question) {
        final String lower = question.toLowerCase(Locale.ROOT);
        // This is a substring match, so an id also matches inside longer words of the question.
        if (lower.contains(this.id)) {
            return true;
        }
        if (lower.contains(this.plugin.toLowerCase(Locale.ROOT))) {
            return true;
        }
        for (final String keyword : this.keywords) {
            final String value = keyword.trim().toLowerCase(Locale.ROOT);
            // Blank keywords are skipped: contains("") is always true and would match every
            // question.
            if (!value.isEmpty() && lower.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /** Names of the commands this pack documents: the leading "/word" of each command line. */
    public List<String> commandNames() {
        final List<String> names = new ArrayList<>();
        for (final String line : this.commands) {
            final String trimmed = line.trim();
            if (!trimmed.startsWith("/")) {
                continue;
            }
            int end = trimmed.length();
            // The scan starts at 1 to keep the slash. The name ends at the first space, em dash or
            // hyphen, so "/home set - teleports" gives "/home" and "/my-cmd" gives "/my".
            for (int i = 1; i < trimmed.length(); i++) {
                final char c = trimmed.charAt(i);
                if (c == ' ' || c == '\u2014' || c == '-') {
                    end = i;
                    break;
                }
            }
            names.add(trimmed.substring(0, end));
        }
        return names;
    }
}
