// Stand-in for the Paper event of the same name: a player starts digging a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class BlockDamageEvent extends BlockEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public BlockDamageEvent(final Player player, final Block block) {
        super(player, block);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
