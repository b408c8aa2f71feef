// Stand-in for the Paper chunk event base.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public abstract class ChunkEvent extends Event {

    /** Shared by the subclasses that declare no list of their own; handlers get only their type. */
    private static final HandlerList HANDLERS = new HandlerList();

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

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
