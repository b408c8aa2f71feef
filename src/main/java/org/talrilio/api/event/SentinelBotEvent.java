/*
 * Bukkit event fired when a connecting or online player is judged to be a bot. It carries the
 * name, the address and the signal found. Listeners may cancel it to keep the player, or replace
 * the kick message, which BotGuard reads back after firing.
 */
package org.talrilio.api.event;

import java.net.InetAddress;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.talrilio.api.bot.BotSignal;

public final class SentinelBotEvent extends Event implements Cancellable {

    /**
     * Static and shared by both handler accessors; Bukkit looks up getHandlerList when listeners
     * register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String playerName;
    /**
     * Null when BotGuard cannot get the online player's socket address.
     */
    private final InetAddress address;
    private final BotSignal signal;
    private String kickReason;
    private boolean cancelled;

    /**
     * The async flag goes to Bukkit: screen builds the event with true and kick builds it with
     * false.
     */
    public SentinelBotEvent(boolean async, String playerName, InetAddress address, BotSignal signal, String kickReason) {
        super(async);
        this.playerName = playerName;
        this.address = address;
        this.signal = signal;
        this.kickReason = kickReason;
    }

    public String playerName() {
        return playerName;
    }

    public InetAddress address() {
        return address;
    }

    public BotSignal signal() {
        return signal;
    }

    public String kickReason() {
        return kickReason;
    }

    public void kickReason(String value) {
        this.kickReason = value;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
