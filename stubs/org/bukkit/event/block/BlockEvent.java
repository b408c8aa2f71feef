// Stand-in for the Paper block event base: a player acting on one block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class BlockEvent extends Event implements Cancellable {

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
}
