// Stand-in for the Folia scheduler API (stubs/), written from what PrivaRa calls; not the real class.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the region thread that owns the chunks (one region thread here). */
public class RegionScheduler {
    private final ExecutorService regionThread;

    public RegionScheduler(ExecutorService regionThread) {
        this.regionThread = regionThread;
    }

    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        regionThread.execute(task);
    }
}
