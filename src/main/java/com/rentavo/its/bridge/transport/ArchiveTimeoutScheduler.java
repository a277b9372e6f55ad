/*
 * Keeps one process-wide pool of two daemon threads, built once when the class loads, that runs
 * delayed archive timeout tasks. Callers get back a future and cancel it when the archive arrives,
 * and the two counters report live threads and queued tasks.
 */
package com.rentavo.its.bridge.transport;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the shared daemon workers used for detached ITS archive timeouts.
 */
final class ArchiveTimeoutScheduler {

    private static final ScheduledThreadPoolExecutor WORKERS = createWorkers();

    private static ScheduledThreadPoolExecutor createWorkers() {
        AtomicInteger threadCounter = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "its-archive-timeout-" + threadCounter.incrementAndGet());
            // Daemon threads let the JVM exit while timeouts are still pending, because the pool
            // itself is never shut down.
            thread.setDaemon(true);
            return thread;
        };
        // Cancelled timeouts are removed from the queue right away.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2, factory);
        scheduler.setRemoveOnCancelPolicy(true);
        return scheduler;
    }

    /**
     * Schedules a detached archive task.
     * 
     * @param task the task to run
     * @param delay the waiting period
     * @param unit the time unit for the delay parameter
     * @return the future, which the caller can cancel to remove the timeout
     */
    static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return WORKERS.schedule(task, delay, unit);
    }

    static int getWorkerCount() {
        // Core threads start only as tasks are scheduled, so this reads 0 until the first schedule
        // call and never exceeds 2.
        return WORKERS.getPoolSize();
    }

    static int getPendingTimeoutCount() {
        // Counts timeouts still waiting to fire; because cancellation removes entries at once,
        // cancelled futures are not counted here.
        return WORKERS.getQueue().size();
    }

}
