// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

/** The constructor is simpler than Paper's (no quit reason). */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private @Nullable Component quitMessage;

    public PlayerQuitEvent(Player who, @Nullable Component quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public @Nullable Component quitMessage() { return quitMessage; }
    public void quitMessage(@Nullable Component quitMessage) { this.quitMessage = quitMessage; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
