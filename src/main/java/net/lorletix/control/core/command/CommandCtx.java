package net.lorletix.control.core.command;

import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.Arrays;

import net.lorletix.control.ControlCore;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Everything a command handler needs: sender, parsed arguments, and helpers for
 * replying, requiring permissions, or aborting with a message.
 *
 * <p>Throw the result of {@link #fail(String, Object...)} to abort a command and
 * have the framework render the message.</p>
 */
public final class CommandCtx {

    private final net.lorletix.control.ControlCore core;
    private final CommandSourceStack source;
    private final String[] args;

    public CommandCtx(net.lorletix.control.ControlCore core, CommandSourceStack source, String[] args) {
        this.core = core;
        this.source = source;
        // A null array becomes empty, so size, has, str and rest need no null checks.
        this.args = args == null ? new String[0] : args;
    }

    public net.lorletix.control.ControlCore core() { return core; }
    public CommandSender sender() { return source.getSender(); }

    /** The sender as a player, or a {@link ShadowCommand.CommandFailure "player only"} abort if it is not. */
    public Player player() {
        if (source.getSender() instanceof Player p) return p;
        // The failure is thrown here, and ShadowCommand.execute catches it and sends
        // "command.player-only".
        throw fail("command.player-only");
    }

    /** The sender as a player, or {@code null} when the sender is not a player. */
    public Player playerOrNull() { return source.getSender() instanceof Player p ? p : null; }
    public boolean isPlayer() { return source.getSender() instanceof Player; }

    // ---------------------------------------------------------------- args

    public String[] args() { return args; }
    public int size() { return args.length; }

    /** True when a non-blank argument is present at this index. */
    public boolean has(int index) { return index < args.length && !args[index].isBlank(); }

    /**
     * A blank argument counts as missing and yields null or the fallback.
     */
    public String str(int index) { return has(index) ? args[index] : null; }
    public String str(int index, String fallback) { return has(index) ? args[index] : fallback; }

    public Integer integer(int index) {
        if (!has(index)) return null;
        // Surrounding spaces are trimmed first. Non-numeric or out-of-range text gives null, the
        // same as a missing argument.
        try { return Integer.valueOf(args[index].trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Joins all arguments from {@code index} to the end with spaces. */
    public String rest(int index) {
        if (index >= args.length) return "";
        // Blank arguments are kept. For example, rest(1) of ["x","how","are"] is "how are", and
        // rest(5) of that array is "".
        return String.join(" ", java.util.Arrays.copyOfRange(args, index, args.length));
    }

    // --------------------------------------------------------------- replies

    public void msg(String key, Object... pairs) {
        core.messages().send(sender(), key, pairs);
    }

    /** Sends raw MiniMessage to the sender. */
    public void raw(String miniMessage, Object... pairs) {
        core.messages().sendRaw(sender(), miniMessage, pairs);
    }

    // ------------------------------------------------------------- control

    /** Builds a failure that aborts the command with the given message once thrown. */
    public ShadowCommand.CommandFailure fail(String messageKey, Object... pairs) {
        // This only builds the failure. The caller must throw it for the command to abort.
        return new ShadowCommand.CommandFailure(messageKey, pairs);
    }

    /** True when the sender holds {@code node}. */
    public boolean permission(String node) { return sender().hasPermission(node); }

    /** Throws "no permission" unless the sender holds {@code node}. */
    public void require(String node) {
        // The node is passed as "perm" so the message can name it.
        if (!sender().hasPermission(node)) throw fail("command.no-permission", "perm", node);
    }
}
