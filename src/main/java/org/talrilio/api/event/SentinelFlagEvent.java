/*
 * Cancellable Bukkit event that carries a player profile, the check involved and the recorded
 * violation. Listeners may set the cancelled flag, and whatever fires the event decides what that
 * flag prevents.
 */
package org.talrilio.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.talrilio.api.check.Check;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.violation.Violation;

public final class SentinelFlagEvent extends Event implements Cancellable {

    /**
     * Static and shared by both handler accessors, as Bukkit requires for custom events.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final Check check;
    private final Violation violation;
    /**
     * Starts false; only setCancelled changes it.
     */
    private boolean cancelled;

    public SentinelFlagEvent(PlayerProfile profile, Check check, Violation violation) {
        this.profile = profile;
        this.check = check;
        this.violation = violation;
    }

    public PlayerProfile profile() {
        return profile;
    }

    public Check check() {
        return check;
    }

    public Violation violation() {
        return violation;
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
