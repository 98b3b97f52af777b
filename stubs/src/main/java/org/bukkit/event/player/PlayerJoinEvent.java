// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerJoinEvent(Player playerJoined, @Nullable Component joinMessage) {
        super(playerJoined);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
}
