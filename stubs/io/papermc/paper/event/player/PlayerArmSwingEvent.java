// Stand-in for the Paper arm swing event: one click of the attack button.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerArmSwingEvent extends PlayerEvent implements Cancellable {

    public PlayerArmSwingEvent(final Player player) {
        super(player);
    }
}
