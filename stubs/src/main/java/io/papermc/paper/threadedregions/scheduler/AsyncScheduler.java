// Stand-in for the Folia scheduler API (stubs/), written from what PrivaRa calls; not the real class.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on worker threads, off every region. */
public class AsyncScheduler {
    private final ExecutorService workers;

    public AsyncScheduler(ExecutorService workers) {
        this.workers = workers;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask();
        scheduled.setFuture(workers.submit(() -> task.accept(scheduled)));
        return scheduled;
    }
}
