// Stand-in for the Paper event of the same name.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(final Player player) {
        super(player);
    }
}
