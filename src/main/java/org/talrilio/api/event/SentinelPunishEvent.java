package org.talrilio.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.talrilio.api.punish.PunishmentContext;

/**
 * Fired before a punishment action runs. Cancelling it stops the action.
 */
public final class SentinelPunishEvent extends Event implements Cancellable {

    /**
     * Returned by both getHandlers and getHandlerList, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final String action;
    private final PunishmentContext context;
    private boolean cancelled;

    /**
     * Synchronous, so it must be fired from the main server thread.
     */
    public SentinelPunishEvent(String action, PunishmentContext context) {
        this.action = action;
        this.context = context;
    }

    /**
     * The lower-cased id of the action about to run.
     */
    public String action() {
        return action;
    }

    public PunishmentContext context() {
        return context;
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
