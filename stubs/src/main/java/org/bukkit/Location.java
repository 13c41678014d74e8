// Stand-in for the Paper API: only what the plugin calls.
package org.bukkit;

public class Location {
    private final double x, y, z;
    public Location(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getZ() { return z; }
}
