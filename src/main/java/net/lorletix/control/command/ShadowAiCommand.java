/*
 * Handles a player's question to the assistant. Blank input shows usage, and "reset" or
 * "dimentica" in any case clears the player's stored conversation through forget. Anything else
 * goes to ask in ASSISTANT mode with a callback. That callback either sends the error key with the
 * player's remaining wait from the budget, or sends a header and then each non-blank reply line
 * escaped.
 */
package net.lorletix.control.command;

import java.util.List;

import net.lorletix.control.ControlCore;
import net.lorletix.control.ai.AiService;
import net.lorletix.control.core.command.CommandCtx;
import net.lorletix.control.core.command.ShadowCommand;
import net.lorletix.control.core.util.TextUtil;

import org.bukkit.entity.Player;

/**
 * {@code /shadowai <question>} (aliases: {@code /ai}, {@code /ask}) — talk to
 * the server's general assistant. Use {@code reset} to make it forget the
 * conversation and start over.
 */
public final class ShadowAiCommand extends ShadowCommand {

    public ShadowAiCommand(ControlCore core) {
        super(core, "shadowai");
        aliases("ai", "ask");
        permission("shadowcontrol.ai");
        description("Ask the server's assistant something");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        String question = ctx.rest(0).strip();
        if (question.isEmpty()) { ctx.msg("ai.usage-assistant"); return; }
        if (question.equalsIgnoreCase("reset") || question.equalsIgnoreCase("dimentica")) {
            core.ai().forget(player.getUniqueId());
            ctx.msg("ai.forgotten");
            return;
        }

        ctx.msg("ai.thinking");
        core.ai().ask(player, question, AiService.Mode.ASSISTANT, o -> {
            if (o.errorKey() != null) {
                // The seconds value is read from the budget for every error key, not only
                // wait-related ones.
                core.messages().send(player, o.errorKey(),
                        "seconds", String.valueOf(core.ai().budget().waitLeft(player.getUniqueId())));
                return;
            }
            core.messages().send(player, "ai.answer-header");
            for (String line : o.reply().split("\n")) {
                if (!line.isBlank()) core.messages().send(player, "ai.answer-line", "line", TextUtil.escape(line));
            }
        });
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        // Only the first argument gets a suggestion, and the base class then filters it by the
        // typed prefix.
        return index == 0 ? List.of("reset") : List.of();
    }
}
