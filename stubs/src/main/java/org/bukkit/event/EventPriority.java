// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    NORMAL, MONITOR
}
