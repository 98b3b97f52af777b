package net.lorletix.control.listener;

import net.lorletix.control.ControlCore;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Tells an admin who joins how many suite updates are waiting. Menus are MenuManager's and the
 * restart countdown on join is AutomationService's.
 */
public final class ControlListener implements Listener {

    /** Two seconds, so the notice comes after the join messages. */
    private static final long DELAY_TICKS = 40L;

    private final ControlCore core;

    public ControlListener(ControlCore core) {
        this.core = core;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The licence gate is read silently: feature() would log a refusal on every join.
        if (!core.notifyOnJoin() || !core.license().limits().joinNotify()
                || !player.hasPermission("shadowcontrol.update")) {
            return;
        }
        // A player who left meanwhile is dropped by the entity scheduler.
        core.scheduler().entityLater(player, () -> {
            // Only the last snapshot is read: a join never contacts the repository.
            int n = core.updates().snapshot().updatable().size();
            if (n > 0) {
                core.messages().send(player, "update.join-notice", "n", String.valueOf(n));
            }
        }, DELAY_TICKS);
    }
}
