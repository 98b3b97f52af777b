package net.lorletix.control.api.event;

import java.time.Instant;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A restart countdown is about to be opened, moved or announced again. Fired on the global
 * scheduler.
 *
 * <p>Cancelling drops a new countdown: a planned, empty-server, health, command or API restart.
 * The cancel is ignored when an existing countdown is announced again after a match postpone or a
 * delay, and for a simulation.
 */
public final class ServerRestartScheduleEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Instant target;
    private final String reason;
    private final String origin;
    private final boolean simulated;
    private boolean cancelled;

    /**
     * @param reason in the server's language
     * @param origin SCHEDULE, UPTIME, EMPTY, HEALTH, COMMAND or API
     */
    public ServerRestartScheduleEvent(Instant target, String reason, String origin, boolean simulated) {
        this.target = target;
        this.reason = reason;
        this.origin = origin;
        this.simulated = simulated;
    }

    /** When the restart is due. */
    public Instant getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    public String getOrigin() {
        return origin;
    }

    /** True for {@code /sc restart simulate}, which restarts nothing. */
    public boolean isSimulated() {
        return simulated;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
