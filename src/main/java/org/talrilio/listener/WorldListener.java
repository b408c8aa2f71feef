package org.talrilio.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.talrilio.Sentinel;

/** Keeps the x-ray engine's view of chunks in step with loading and unloading. */
public final class WorldListener implements Listener {

    private final Sentinel sentinel;

    public WorldListener(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    /**
     * Hides the chunk's indexed ores from everyone in its world. A chunk not yet indexed is queued
     * for indexing instead, and the periodic update hides it once the scan lands.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(final ChunkLoadEvent event) {
        for (final Player player : event.getWorld().getPlayers()) {
            sentinel.xrayEngine().hideChunk(player, event.getChunk());
        }
    }

    /** An unloaded chunk may change before it loads again, so its index is dropped. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(final ChunkUnloadEvent event) {
        sentinel.xrayEngine().invalidate(event.getChunk());
    }
}
