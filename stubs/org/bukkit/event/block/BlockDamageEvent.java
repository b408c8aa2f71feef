// Stand-in for the Paper event of the same name: a player starts digging a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockDamageEvent extends BlockEvent {

    public BlockDamageEvent(final Player player, final Block block) {
        super(player, block);
    }
}
