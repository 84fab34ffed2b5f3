// Stand-in der Bukkit-API für BelreVel (stubs/): nur die vom Plugin genutzten Teile.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public String toString() {
        return world.getName() + " " + x + "/" + y + "/" + z;
    }
}
