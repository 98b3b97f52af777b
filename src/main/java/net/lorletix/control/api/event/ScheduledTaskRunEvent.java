package net.lorletix.control.api.event;

import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A task from automation.yml is about to run its actions, on the global scheduler. Cancelling
 * skips them.
 */
public final class ScheduledTaskRunEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String task;
    private final List<String> lines;
    private final boolean manual;
    private boolean cancelled;

    /**
     * @param lines the actions about to run, such as "console: say hi"; for a random task only the
     *              one chosen
     * @param manual true when run by hand from the command or the menu
     */
    public ScheduledTaskRunEvent(String task, List<String> lines, boolean manual) {
        this.task = task;
        this.lines = List.copyOf(lines);
        this.manual = manual;
    }

    public String getTask() {
        return task;
    }

    public List<String> getLines() {
        return lines;
    }

    public boolean isManual() {
        return manual;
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
