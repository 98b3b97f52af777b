// Stand-in for the Paper API: only the members this plug-in calls.
package org.bukkit;

import org.jetbrains.annotations.Nullable;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(@Nullable World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public @Nullable World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
