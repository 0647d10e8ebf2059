// Stand-in for the Folia scheduler API (stubs/), written from what PrivaRa calls; not the real class.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;

public class ScheduledTask {
    private volatile boolean cancelled;
    private volatile Future<?> future;

    void setFuture(Future<?> future) {
        this.future = future;
        if (cancelled) {
            future.cancel(false);
        }
    }

    public void cancel() {
        cancelled = true;
        Future<?> running = future;
        if (running != null) {
            running.cancel(false);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
