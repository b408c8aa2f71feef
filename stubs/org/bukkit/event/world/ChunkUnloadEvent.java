// Stand-in for the Paper event of the same name.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent extends ChunkEvent {

    public ChunkUnloadEvent(final Chunk chunk) {
        super(chunk);
    }
}
