package net.lorletix.control.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * The restart is carried out right after this, on the global scheduler. A simulation fires it at
 * its end too, and then restarts nothing.
 */
public final class ServerRestartEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String reason;
    private final String origin;
    private final String method;
    private final boolean simulated;

    /**
     * @param reason in the server's language
     * @param origin SCHEDULE, UPTIME, EMPTY, HEALTH, COMMAND or API
     * @param method SCRIPT, STOP or PTERODACTYL
     */
    public ServerRestartEvent(String reason, String origin, String method, boolean simulated) {
        this.reason = reason;
        this.origin = origin;
        this.method = method;
        this.simulated = simulated;
    }

    public String getReason() {
        return reason;
    }

    public String getOrigin() {
        return origin;
    }

    /** How the server is brought back. */
    public String getMethod() {
        return method;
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
