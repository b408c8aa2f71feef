/*
 * Bukkit event that reports a stage of a player's captcha together with an attempt count. It
 * cannot be cancelled, and it uses the no-argument Event constructor, so it is a synchronous
 * event.
 */
package org.talrilio.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class SentinelCaptchaEvent extends Event {

    public enum Result {
        STARTED,
        PASSED,
        FAILED,
        TIMEOUT
    }

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Result result;
    private final int attempts;

    public SentinelCaptchaEvent(Player player, Result result, int attempts) {
        this.player = player;
        this.result = result;
        this.attempts = attempts;
    }

    public Player player() {
        return player;
    }

    public Result result() {
        return result;
    }

    public int attempts() {
        return attempts;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
