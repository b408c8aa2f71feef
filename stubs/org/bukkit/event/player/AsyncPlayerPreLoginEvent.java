// Stand-in for the Paper event of the same name: a login before the player exists, fired off the
// main thread.
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {

    /**
     * Paper's Result also has KICK_FULL, KICK_BANNED and KICK_WHITELIST; this stub has only these
     * two.
     */
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final String name;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    public AsyncPlayerPreLoginEvent(final String name, final InetAddress address) {
        super(true);
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void disallow(final Result value, final Component message) {
        result = value;
        kickMessage = message;
    }

    public Result getLoginResult() {
        return result;
    }

    public Component kickMessage() {
        return kickMessage;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
