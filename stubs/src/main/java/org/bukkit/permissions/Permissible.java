// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
