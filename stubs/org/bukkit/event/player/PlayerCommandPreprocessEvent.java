// Stand-in for the Paper event of the same name.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private final String message;

    public PlayerCommandPreprocessEvent(final Player player, final String message) {
        super(player);
        this.message = message;
    }

    /** The whole line, with its leading slash. */
    public String getMessage() {
        return message;
    }
}
