// Stand-in for the Paper server API (stubs/), written from what PrivaRa calls; not the real class.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.List;

public final class Bukkit {
    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }
}
