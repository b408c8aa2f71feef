package org.talrilio.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Measures the server's ticks per second from a task that runs every tick. */
public final class TickMonitor {

    /** One second of ticks at full speed. */
    private static final int SAMPLES = 20;

    private final Plugin plugin;
    private final long[] times = new long[SAMPLES];
    private int index;
    private int count;
    private double minTps;
    private volatile double tps = 20.0D;
    private volatile long lastLagAt;
    private BukkitTask task;

    public TickMonitor(final Plugin plugin) {
        this.plugin = plugin;
    }

    public void start(final double minimum) {
        stop();
        minTps = minimum;
        index = 0;
        count = 0;
        tps = 20.0D;
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::sample, 1L, 1L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Ticks per second over the last second of ticks, at most 20; 20 until a second is sampled. */
    public double tps() {
        return tps;
    }

    /** Whether tps last fell below the minimum within the grace window. */
    public boolean lagging(final long graceMillis) {
        return lastLagAt != 0L && System.currentTimeMillis() - lastLagAt < graceMillis;
    }

    private void sample() {
        long now = System.nanoTime();
        // Before the write, index points at the oldest sample once the ring is full.
        long oldest = times[index];
        times[index] = now;
        index = (index + 1) % SAMPLES;
        count = Math.min(SAMPLES, count + 1);
        if (count < SAMPLES || oldest == 0L) {
            return;
        }
        tps = Math.min(20.0D, SAMPLES / ((now - oldest) / 1_000_000_000.0D));
        if (tps < minTps) {
            lastLagAt = System.currentTimeMillis();
        }
    }
}
