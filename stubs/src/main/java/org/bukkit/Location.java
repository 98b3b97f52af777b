// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import org.jetbrains.annotations.Nullable;

public class Location {
    public Location(@Nullable World world, double x, double y, double z) {
    }
}
