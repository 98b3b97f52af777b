package net.lorletix.control.command;

import net.lorletix.control.ControlCore;
import net.lorletix.control.ai.AiService;
import net.lorletix.control.ai.ticket.Ticket;
import net.lorletix.control.core.command.CommandCtx;
import net.lorletix.control.core.command.ShadowCommand;
import net.lorletix.control.core.util.TextUtil;

import org.bukkit.entity.Player;

/**
 * Ask the server assistant for help.
 *
 * <p>If the assistant fails, or it escalates the request itself, a help ticket
 * for staff is used instead, and the player is told which ticket was opened.</p>
 */
public final class HelpStaffCommand extends ShadowCommand {

    public HelpStaffCommand(ControlCore core) {
        super(core, "helpstaff");
        aliases("staffhelp", "askstaff");
        permission("shadowcontrol.help");
        description("Ask for help: the assistant answers, or the staff");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // Surrounding whitespace is removed, so an all-blank request shows the usage message and
        // never reaches the assistant.
        String request = ctx.rest(0).strip();
        if (request.isEmpty()) {
            ctx.msg("ai.usage-help");
            return;
        }

        ctx.msg("ai.thinking");
        // The callback sends through core.messages() with the captured player, and the error case
        // is checked before the assistant's own ticket.
        core.ai().ask(player, request, AiService.Mode.HELP, o -> {
            // An error from the assistant escalates to a ticket.
            if (o.errorKey() != null) {
                // The request text is passed as both arguments. A null result means no ticket was
                // opened, and the player gets "ticket.too-many".
                Ticket t = core.tickets().open(player, request, request);
                if (t == null) { core.messages().send(player, "ticket.too-many"); return; }
                core.messages().send(player, "ai.escalated", "id", String.valueOf(t.id()));
                return;
            }
            // The assistant already opened a ticket, so its id is reported and no second ticket is
            // opened.
            if (o.ticket() != null) {
                core.messages().send(player, "ai.escalated", "id", String.valueOf(o.ticket().id()));
                return;
            }
            core.messages().send(player, "ai.answer-header");
            // Each reply line is a separate message. Blank lines are dropped, and each line goes
            // through TextUtil.escape before insertion.
            for (String line : o.reply().split("\n")) {
                if (!line.isBlank()) core.messages().send(player, "ai.answer-line", "line", TextUtil.escape(line));
            }
            core.messages().send(player, "ai.answer-footer");
        });
    }
}
