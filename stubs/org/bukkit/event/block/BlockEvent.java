// Stand-in for the Paper block event base: a player acting on one block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public abstract class BlockEvent extends Event implements Cancellable {

    /** Shared by the subclasses that declare no list of their own; handlers get only their type. */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Block block;

    protected BlockEvent(final Player player, final Block block) {
        this.player = player;
        this.block = block;
    }

    public final Player getPlayer() {
        return player;
    }

    public final Block getBlock() {
        return block;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
