package net.lorletix.control.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A countdown mark has passed, such as five minutes or ten seconds before the restart. Fired on
 * the global scheduler, for simulations too.
 */
public final class ServerRestartWarningEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final long secondsLeft;
    private final String reason;
    private final boolean simulated;

    /** @param reason in the server's language */
    public ServerRestartWarningEvent(long secondsLeft, String reason, boolean simulated) {
        this.secondsLeft = secondsLeft;
        this.reason = reason;
        this.simulated = simulated;
    }

    /** The mark that passed, in seconds before the restart. */
    public long getSecondsLeft() {
        return secondsLeft;
    }

    public String getReason() {
        return reason;
    }

    public boolean isSimulated() {
        return simulated;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
