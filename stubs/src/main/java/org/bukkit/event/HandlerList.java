// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.event;

/** Bukkit keeps the listeners here; the stand-in's plugin manager keeps them itself. */
public class HandlerList {
}
