// Stand-in for the Paper chat event, fired off the main thread.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private final Component message;

    public AsyncChatEvent(final Player player, final Component message) {
        super(player, true);
        this.message = message;
    }

    public Component message() {
        return message;
    }
}
