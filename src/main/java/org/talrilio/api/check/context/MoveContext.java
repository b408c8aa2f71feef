/*
 * Describes one movement step for Check.onMove: the from and to locations, the current and
 * previous ground state, and the Cancellable event. Each delta is computed on every call as to
 * minus from.
 */
package org.talrilio.api.check.context;

import org.bukkit.Location;
import org.bukkit.event.Cancellable;
import org.talrilio.api.data.PlayerProfile;

public final class MoveContext {

    private final PlayerProfile profile;
    private final Location from;
    private final Location to;
    private final Cancellable event;
    private final boolean onGround;
    private final boolean wasOnGround;

    public MoveContext(PlayerProfile profile, Location from, Location to, Cancellable event, boolean onGround, boolean wasOnGround) {
        this.profile = profile;
        this.from = from;
        this.to = to;
        this.event = event;
        this.onGround = onGround;
        this.wasOnGround = wasOnGround;
    }

    public PlayerProfile profile() {
        return profile;
    }

    public Location from() {
        return from;
    }

    public Location to() {
        return to;
    }

    /**
     * Recomputed from the stored Location objects on each call, so these values track any later
     * change to those Locations.
     */
    public double deltaX() {
        return to.getX() - from.getX();
    }

    public double deltaY() {
        return to.getY() - from.getY();
    }

    public double deltaZ() {
        return to.getZ() - from.getZ();
    }

    /**
     * Ignores Y: a step of dx 0.3 and dz 0.4 gives 0.5 even while falling.
     */
    public double horizontal() {
        double dx = deltaX();
        double dz = deltaZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Signed: positive when rising and negative when falling; Y going from 64.0 to 63.5 gives
     * -0.5.
     */
    public double vertical() {
        return deltaY();
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean wasOnGround() {
        return wasOnGround;
    }

    /**
     * Cancels the wrapped event directly rather than recording a request.
     */
    public void cancel() {
        event.setCancelled(true);
    }

    public boolean cancelled() {
        return event.isCancelled();
    }
}
