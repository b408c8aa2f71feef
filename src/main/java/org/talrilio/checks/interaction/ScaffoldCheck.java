/*
 * Detects bridging by checking, on each placement, whether the player looks away from the block
 * being placed. Only blocks whose centre is more than 0.4 below eye height, placed while the
 * player moves at least 0.08 horizontally, are judged. An angle between the look direction and the
 * block centre above max-angle raises a buffer. Placements within the angle lower it, and a flag
 * fires once the buffer passes its limit.
 */
package org.talrilio.checks.interaction;

import org.bukkit.Location;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Mth;
import org.talrilio.util.Text;

/** Flags blocks placed below eye level while moving and looking away from them. */
public final class ScaffoldCheck extends Check {

    private final Exemptions exemptions;

    public ScaffoldCheck(final Exemptions exemptions) {
        super("scaffold", CheckCategory.INTERACTION, "Bridging while looking away from the placed block");
        this.exemptions = exemptions;
    }

    @Override
    public void onBlockPlace(final BlockContext context) {
        if (exemptions.interactionExempt(context.profile())) {
            return;
        }
        final Location eye = context.profile().player().getEyeLocation();
        // Shifts the block's corner to its centre so the angle is measured to the middle of the
        // block.
        final Location target = context.block().getLocation().add(0.5, 0.5, 0.5);

        // Only blocks placed clearly below eye level count as bridging.
        if (target.getY() > eye.getY() - 0.4) {
            buffer(context.profile(), -1.0, 8.0);
            return;
        }
        // Standing still while placing is not scaffold.
        if (context.profile().lastHorizontal() < 0.08) {
            // Returns without touching the buffer, so the level built so far is kept.
            return;
        }

        final double angle = Mth.lookAngle(eye, target);
        final double maxAngle = settings().getDouble("max-angle", 100.0);
        // Placements within the allowed angle count as legitimate and lower the buffer.
        if (angle <= maxAngle) {
            buffer(context.profile(), -1.0, 8.0);
            return;
        }

        final int limit = settings().getInt("buffer", 4);
        if (buffer(context.profile(), 1.0, limit + 1.0) > limit) {
            flag(context.profile(), 1.0, "placed a block at "
                    + Text.round(angle, 1) + " degrees while moving " + Text.round(context.profile().lastHorizontal(), 3));
            resetBuffer(context.profile());
        }
    }
}
