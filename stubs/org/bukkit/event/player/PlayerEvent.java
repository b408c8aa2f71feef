// Stand-in for the Paper player event base.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public abstract class PlayerEvent extends Event {

    /** Shared by the subclasses that declare no list of their own; handlers get only their type. */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    protected PlayerEvent(final Player player) {
        this(player, false);
    }

    protected PlayerEvent(final Player player, final boolean async) {
        super(async);
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
