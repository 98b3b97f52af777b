// Stand-in for the Paper API: part of the stand-in server, never packed into the plug-in.
package standin;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** The labels registered through Brigadier, and how a command line reaches them. */
final class CommandMap implements Commands {
    private record Source(CommandSender getSender) implements CommandSourceStack {
    }

    private final StandinServer server;
    private final Map<String, BasicCommand> labels = Collections.synchronizedMap(new TreeMap<>());
    private String namespace = "minecraft";

    CommandMap(StandinServer server) { this.server = server; }

    /** The plug-in whose handlers register next: its name is the namespace of the labels. */
    void owner(Plugin plugin) { namespace = plugin.getName().toLowerCase(Locale.ROOT); }

    /** Every free label is granted, and the namespaced form always; the result holds what was granted. */
    @Override
    public Set<String> register(String label, @Nullable String description, Collection<String> aliases, BasicCommand basicCommand) {
        Set<String> granted = new LinkedHashSet<>();
        List<String> all = new ArrayList<>(List.of(label));
        all.addAll(aliases);
        for (String name : all) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (labels.putIfAbsent(lower, basicCommand) == null) granted.add(lower);
            if (labels.putIfAbsent(namespace + ":" + lower, basicCommand) == null) granted.add(namespace + ":" + lower);
        }
        return Collections.unmodifiableSet(granted);
    }

    /** False for an unknown command, or one the sender may not use (Paper hides those). */
    boolean dispatch(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        BasicCommand command = labels.get((space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT));
        if (command == null || !command.canUse(sender)) {
            sender.sendMessage(Component.text("Unknown or incomplete command, see below for error", NamedTextColor.RED));
            sender.sendMessage(Component.text(text + "<--[HERE]", NamedTextColor.RED));
            return false;
        }
        try {
            command.execute(new Source(sender), space < 0 ? new String[0] : words(text.substring(space + 1)));
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Command exception: /" + text, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
        }
        return true;
    }

    /** As Paper: the typed words, plus an empty one after a trailing space; labels while the first word is typed. */
    Collection<String> suggest(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        if (space < 0) {
            List<String> out = new ArrayList<>();
            synchronized (labels) {
                labels.forEach((label, command) -> {
                    if (label.startsWith(text.toLowerCase(Locale.ROOT)) && command.canUse(sender)) out.add(label);
                });
            }
            return out;
        }
        BasicCommand command = labels.get(text.substring(0, space).toLowerCase(Locale.ROOT));
        if (command == null || !command.canUse(sender)) return List.of();
        String rest = text.substring(space + 1);
        List<String> args = new ArrayList<>(List.of(words(rest)));
        if (rest.endsWith(" ")) args.add("");
        return command.suggest(new Source(sender), args.toArray(new String[0]));
    }

    private static String[] words(String text) {
        return Arrays.stream(text.split(" ")).filter(w -> !w.isEmpty()).toArray(String[]::new);
    }
}
