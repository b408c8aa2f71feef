// Stand-in for the Paper event of the same name.
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkLoadEvent extends ChunkEvent {

    public ChunkLoadEvent(final Chunk chunk) {
        super(chunk);
    }
}
