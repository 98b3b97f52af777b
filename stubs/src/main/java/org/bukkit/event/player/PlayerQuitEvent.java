// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

/** The constructor is simpler than Paper's (no quit reason). */
public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerQuitEvent(Player who, @Nullable Component quitMessage) {
        super(who);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
