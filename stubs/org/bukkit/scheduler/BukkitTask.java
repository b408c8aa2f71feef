// Stand-in for a Paper scheduled task handle.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();

    boolean isCancelled();
}
