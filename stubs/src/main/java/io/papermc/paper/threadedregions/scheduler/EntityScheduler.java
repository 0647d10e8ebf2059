// Stand-in for the Folia scheduler API (stubs/), written from what PrivaRa calls; not the real class.
package io.papermc.paper.threadedregions.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** An entity's tasks, in ticks of 50 ms; when the entity is removed they stop and their retired callbacks run. */
public class EntityScheduler {
    private final ScheduledExecutorService ticks;
    private final Map<ScheduledTask, Runnable> retiredCallbacks = new ConcurrentHashMap<>();

    public EntityScheduler(ScheduledExecutorService ticks) {
        this.ticks = ticks;
    }

    /**
     * This always returns a task, unlike Folia, which returns null when the entity has already
     * been removed.
     */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long initialDelayTicks, long periodTicks) {
        ScheduledTask scheduled = new ScheduledTask();
        retiredCallbacks.put(scheduled, retired);
        scheduled.setFuture(ticks.scheduleAtFixedRate(() -> task.accept(scheduled), initialDelayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS));
        return scheduled;
    }

    public void retire() {
        retiredCallbacks.forEach((task, retired) -> {
            if (!task.isCancelled()) {
                task.cancel();
                retired.run();
            }
        });
        retiredCallbacks.clear();
    }
}
