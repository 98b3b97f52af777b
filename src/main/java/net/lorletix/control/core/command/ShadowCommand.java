package net.lorletix.control.core.command;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.lorletix.control.ControlCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Base class for every ShadowControl command.
 *
 * <p>A command is a small object: a name, aliases, a permission node, a
 * description, and an {@link #run(CommandCtx)} method.
 * Tab-completion is supported through {@link #complete(CommandCtx, int, String)}.</p>
 *
 * <p>All shared data is reachable via {@link CommandCtx#core()}.</p>
 */
public abstract class ShadowCommand implements BasicCommand {

    protected final ControlCore core;

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String permission;
    private String description = "";
    private boolean playerOnly;

    protected ShadowCommand(ControlCore core, String name) {
        this.core = core;
        this.name = name;
    }

    protected ShadowCommand aliases(String... names) {
        // Null and blank aliases are skipped. The rest are lowercased with Locale.ROOT so matching
        // does not depend on the server locale.
        for (String a : names) if (a != null && !a.isBlank()) aliases.add(a.toLowerCase(java.util.Locale.ROOT));
        return this;
    }

    protected ShadowCommand permission(String node) { this.permission = node; return this; }
    protected ShadowCommand description(String text) { this.description = text == null ? "" : text; return this; }
    protected ShadowCommand playerOnly() { this.playerOnly = true; return this; }

    public String name() { return name; }
    public List<String> aliases() { return aliases; }
    public String descriptionText() { return description; }
    public String permission() { return permission; }

    /** True when the sender may use this command (no requirement if no permission node is set). */
    public boolean canUse(CommandSender sender) {
        // Only the permission is checked here, not playerOnly.
        return permission == null || sender.hasPermission(permission);
    }

    // --------------------------------------------------------------- contract

    /** Execute the command. Throw {@code ctx.fail(key)} to abort with a message. */
    protected abstract void run(CommandCtx ctx);

    /** Suggestions for the given argument position. Default: none. */
    protected List<String> complete(CommandCtx ctx, int index, String partial) { return List.of(); }

    // ------------------------------------------------------ BasicCommand impl

    @Override
    public final void execute(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // The player-only check comes before the permission check, so console gets "player-only"
        // even without the node.
        if (playerOnly && !(sender instanceof Player)) {
            core.messages().send(sender, "command.player-only");
            return;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            core.messages().send(sender, "command.no-permission", "perm", permission);
            return;
        }
        // The context is built only after both checks pass.
        CommandCtx ctx = new CommandCtx(core, source, args);
        try {
            run(ctx);
        } catch (CommandFailure f) {
            // A failure with a null key aborts silently.
            if (f.messageKey() != null) core.messages().send(sender, f.messageKey(), f.placeholders());
        } catch (Exception e) {
            String id = core.errors().report(e, "command:" + name);
            core.messages().send(sender, "command.internal-error", "id", id);
        }
    }

    @Override
    public final Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Senders without the node get no suggestions. playerOnly is not checked here.
        if (permission != null && !source.getSender().hasPermission(permission)) return List.of();
        // The last argument is the one being typed. With no arguments, the index is 0 and the
        // partial is "".
        int index = Math.max(0, args.length - 1);
        String partial = args.length == 0 ? "" : args[args.length - 1];
        try {
            List<String> out = complete(new CommandCtx(core, source, args), index, partial);
            // Matching is a case-insensitive prefix test, and null suggestions are dropped.
            if (out.isEmpty()) return out;
            String needle = partial.toLowerCase(java.util.Locale.ROOT);
            List<String> filtered = new ArrayList<>(out.size());
            for (String s : out) {
                if (s == null) continue;
                if (s.toLowerCase(java.util.Locale.ROOT).startsWith(needle)) filtered.add(s);
            }
            return filtered;
        } catch (Exception e) {
            // A failing completer produces no suggestions instead of an error.
            return List.of();
        }
    }

    // ------------------------------------------------------------- internals

    /** Abort a command run with a rendered message. Throw the result of {@code ctx.fail(..)}. */
    public static final class CommandFailure extends RuntimeException {
        private final String messageKey;
        private final Object[] placeholders;
        public CommandFailure(String messageKey, Object... placeholders) {
            // No stack trace and no suppression are recorded, which keeps this cheap to throw for
            // normal control flow.
            super(messageKey, null, false, false);
            this.messageKey = messageKey;
            this.placeholders = placeholders;
        }
        public String messageKey() { return messageKey; }
        public Object[] placeholders() { return placeholders; }
    }
}
