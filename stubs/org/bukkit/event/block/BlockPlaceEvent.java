// Stand-in for the Paper event of the same name: a player has placed a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends BlockEvent {

    public BlockPlaceEvent(final Player player, final Block block) {
        super(player, block);
    }
}
