package net.lorletix.control.api;

import java.time.Duration;

/**
 * What other plugins may ask of ShadowControl. Get it from Bukkit's services manager.
 */
public interface SuiteControl {

    /**
     * Asks for a restart. Needs the Premium edition and a restart method that allows automatic
     * restarts; refused while a real countdown is running. May be called from any thread.
     *
     * @param in how long from now; zero becomes one second, negative is refused
     * @param reason shown to players, or null for the default reason
     * @param plugin the name of the plugin asking, shown to staff
     * @return true when the request was queued; a plugin cancelling the
     *         {@link net.lorletix.control.api.event.ServerRestartScheduleEvent} still drops it
     */
    boolean requestRestart(Duration in, String reason, String plugin);
}
