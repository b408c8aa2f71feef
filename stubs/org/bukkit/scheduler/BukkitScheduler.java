// Stand-in for the Paper scheduler: sync tasks run on the host's main thread when it ticks,
// asynchronous ones on a pool at once.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/**
 * Paper's BukkitScheduler is an interface; this stub is a class that the host drives through tick.
 */
public final class BukkitScheduler {

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(final Plugin plugin, final Runnable body, final long delay, final long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return add(new Task(plugin, task, delay, 0L));
    }

    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        return add(new Task(plugin, task, delay, Math.max(1L, period)));
    }

    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        Task handle = new Task(plugin, task, 0L, 0L);
        running.incrementAndGet();
        pool.execute(() -> {
            try {
                run(handle);
            } finally {
                running.decrementAndGet();
            }
        });
        return handle;
    }

    public void cancelTasks(final Plugin plugin) {
        // Paper also marks the plugin's tasks cancelled, async ones included; this stub only drops
        // queued sync tasks, so their isCancelled stays false.
        synchronized (tasks) {
            tasks.removeIf(task -> task.plugin == plugin);
        }
    }

    // ---------------------------------------------------------------- driven by the host

    /** Runs, on the calling main thread, every sync task due by this tick, in the order added. */
    public void tick() {
        currentTick++;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
            tasks.removeIf(task -> task.due <= currentTick && task.period == 0L);
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            task.due = currentTick + task.period;
            run(task);
        }
    }

    public long currentTick() {
        return currentTick;
    }

    /** Waits until no asynchronous task is running. */
    public void awaitAsync() {
        while (running.get() > 0) {
            LockSupport.parkNanos(1_000_000L);
        }
    }

    public void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(5, TimeUnit.SECONDS);
    }

    private BukkitTask add(final Task task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    private void run(final Task task) {
        // Paper's scheduler catches any Throwable from a task and logs it; this stub catches only
        // RuntimeException, so an Error escapes to tick or the pool thread.
        try {
            task.body.run();
        } catch (RuntimeException exception) {
            task.plugin.getLogger().log(Level.WARNING, "Task of " + task.plugin.getName() + " threw an exception", exception);
        }
    }
}
