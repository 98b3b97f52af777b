/*
 * Reports the next scheduled restart to the sender. If the automation service has no next instant,
 * a "none" message is sent; otherwise it computes the whole seconds remaining and sends one
 * message with the time, spoken duration and reason, each formatted for the sender.
 */
package net.lorletix.control.command;

import java.time.Instant;
import java.util.Optional;

import net.lorletix.control.ControlCore;
import net.lorletix.control.automation.AutomationService;
import net.lorletix.control.core.command.CommandCtx;
import net.lorletix.control.core.command.ShadowCommand;

/**
 * {@code /nextrestart} — when the server restarts next, in how long, and why.
 */
public final class NextRestartCommand extends ShadowCommand {

    public NextRestartCommand(ControlCore core) {
        super(core, "nextrestart");
        aliases("nextreboot");
        permission("shadowcontrol.nextrestart");
        description("When the server restarts next");
    }

    @Override
    protected void run(CommandCtx ctx) {
        AutomationService automation = core.automation();
        Optional<Instant> next = automation.nextRestart();
        if (next.isEmpty()) { ctx.msg("automation.restart.none"); return; }

        // Integer division drops leftover milliseconds and the floor at zero keeps a past instant
        // from giving a negative wait; e.g. 90,500 ms left gives 90.
        long left = Math.max(0L, (next.get().toEpochMilli() - System.currentTimeMillis()) / 1000L);
        String reason = automation.nextReason(ctx.sender());
        ctx.msg("automation.restart.next",
                "when", automation.when(ctx.sender(), next.get().toEpochMilli()),
                "time", automation.spokenFor(ctx.sender(), left),
                "reason", reason);
    }
}
