/*
 * Immutable snapshot of one attack for Check.onAttack. It holds the attacker's profile, the
 * victim, reach and angle values fixed at construction, and the Cancellable event.
 */
package org.talrilio.api.check.context;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.talrilio.api.data.PlayerProfile;

public final class AttackContext {

    private final PlayerProfile profile;
    private final Entity victim;
    private final double reach;
    private final double angle;
    /**
     * Kept so that cancel() and cancelled() act on the event itself; cancelling through this
     * context cancels the real event.
     */
    private final Cancellable event;

    public AttackContext(PlayerProfile profile, Entity victim, double reach, double angle, Cancellable event) {
        this.profile = profile;
        this.victim = victim;
        this.reach = reach;
        this.angle = angle;
        this.event = event;
    }

    public PlayerProfile profile() {
        return profile;
    }

    public Entity victim() {
        return victim;
    }

    public double reach() {
        return reach;
    }

    public double angle() {
        return angle;
    }

    public void cancel() {
        event.setCancelled(true);
    }

    public boolean cancelled() {
        return event.isCancelled();
    }
}
