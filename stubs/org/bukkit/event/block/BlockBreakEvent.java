// Stand-in for the Paper event of the same name: a player breaks a block, before it turns to air.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockBreakEvent extends BlockEvent {

    public BlockBreakEvent(final Player player, final Block block) {
        super(player, block);
    }
}
