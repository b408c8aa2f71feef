// Stand-in for the Paper event of the same name.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(final Player player) {
        super(player);
    }
}
