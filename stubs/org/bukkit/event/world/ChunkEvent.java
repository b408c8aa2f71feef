// Stand-in for the Paper chunk event base.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;

public abstract class ChunkEvent extends Event {

    private final Chunk chunk;

    protected ChunkEvent(final Chunk chunk) {
        this.chunk = chunk;
    }

    public final Chunk getChunk() {
        return chunk;
    }

    public final World getWorld() {
        return chunk.getWorld();
    }
}
