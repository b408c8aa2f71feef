/*
 * Rejects impossible movement and rotation values, with no exemptions and no buffer, so every
 * offending event flags. Moves with non-finite deltas, or with deltas beyond max-horizontal or
 * max-vertical, are flagged and cancelled. Rotation events flag when the stored pitch goes past
 * 90.1 in either direction or when pitch or yaw is not finite.
 */
package org.talrilio.checks.movement;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.util.Text;

/** Flags movement deltas that are impossible or sent with invalid rotation values. */
public final class InvalidMotionCheck extends Check {

    public InvalidMotionCheck() {
        super("invalid-motion", CheckCategory.MOVEMENT, "Impossible position or rotation values");
    }

    @Override
    public void onMove(final MoveContext context) {
        final double horizontal = context.horizontal();
        final double vertical = context.vertical();

        // This runs before the limit tests because any comparison with NaN is false, so a NaN
        // delta would pass them.
        if (!Double.isFinite(horizontal) || !Double.isFinite(vertical)) {
            flag(context.profile(), 5.0, "non finite movement delta");
            context.cancel();
            return;
        }

        final double maxHorizontal = settings().getDouble("max-horizontal", 12.0);
        final double maxVertical = settings().getDouble("max-vertical", 16.0);
        // Horizontal is tested first, and at most one of the two flags is raised per move;
        // vertical uses the absolute value so large drops count too.
        if (horizontal > maxHorizontal) {
            flag(context.profile(), 3.0, "moved " + Text.round(horizontal, 2) + " blocks in one step, limit " + Text.round(maxHorizontal, 1));
            context.cancel();
        } else if (Math.abs(vertical) > maxVertical) {
            flag(context.profile(), 3.0, "changed height by " + Text.round(vertical, 2) + " in one step, limit " + Text.round(maxVertical, 1));
            context.cancel();
        }
    }

    @Override
    public void onRotate(final PlayerProfile profile, final float yawDelta, final float pitchDelta) {
        final float pitch = profile.lastPitch();
        // Math.abs of NaN is NaN, which fails the 90.1 comparison, hence the separate finiteness
        // tests; 90.1 leaves a small margin above the legal 90.
        if (Math.abs(pitch) > 90.1f || !Float.isFinite(pitch) || !Float.isFinite(profile.lastYaw())) {
            flag(profile, 3.0, "invalid rotation pitch " + Text.round(pitch, 2));
        }
    }
}
