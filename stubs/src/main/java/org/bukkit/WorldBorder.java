// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit;

public class WorldBorder {
    private final Location center;
    private volatile double size = 60_000_000;

    public WorldBorder(World world) {
        this.center = new Location(world, 0, 0, 0);
    }

    public Location getCenter() {
        return center;
    }

    public double getSize() {
        return size;
    }

    /**
     * No range check here, unlike Bukkit, which throws below 1.
     */
    public void setSize(double size) {
        this.size = size;
    }
}
