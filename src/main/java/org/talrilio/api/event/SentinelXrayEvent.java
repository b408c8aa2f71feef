package org.talrilio.api.event;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.xray.XraySuspect;

/**
 * Fired when a player's mining is scored as x-ray-like, before staff are alerted. Cancelling it
 * suppresses the alert; the suspect stays listed.
 */
public final class SentinelXrayEvent extends Event implements Cancellable {

    /**
     * Returned by both getHandlers and getHandlerList, as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final PlayerProfile profile;
    private final XraySuspect suspect;
    private boolean cancelled;

    /**
     * Synchronous, so it must be fired from the main server thread.
     */
    public SentinelXrayEvent(PlayerProfile profile, XraySuspect suspect) {
        this.profile = profile;
        this.suspect = suspect;
    }

    public PlayerProfile profile() {
        return profile;
    }

    public XraySuspect suspect() {
        return suspect;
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
