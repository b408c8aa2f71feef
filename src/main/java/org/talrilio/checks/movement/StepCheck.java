/*
 * Detects step-ups higher than a normal step by checking moves that start and end on ground.
 * Exempt players reset the buffer, as do moves near climbable, liquid or bouncy blocks. A rise
 * above max-step raises the buffer, a normal rise lowers it, and a flag fires once the buffer
 * passes its limit.
 */
package org.talrilio.checks.movement;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Blocks;
import org.talrilio.util.Text;

/** Flags vertical movement higher than one step without jumping. */
public final class StepCheck extends Check {

    private final Exemptions exemptions;

    public StepCheck(final Exemptions exemptions) {
        super("step", CheckCategory.MOVEMENT, "Climbing higher than one step without jumping");
        this.exemptions = exemptions;
    }

    @Override
    public void onMove(final MoveContext context) {
        if (exemptions.movementExempt(context.profile())) {
            resetBuffer(context.profile());
            return;
        }
        // Only ground-to-ground moves are judged, so a jump, which leaves the ground, is never
        // measured here.
        if (!context.onGround() || !context.wasOnGround()) {
            return;
        }
        if (Blocks.nearClimbable(context.to()) || Blocks.nearLiquid(context.to(), 1) || Blocks.nearBouncy(context.to())) {
            resetBuffer(context.profile());
            return;
        }
        final double vertical = context.vertical();
        final double maxStep = settings().getDouble("max-step", 0.65);
        // With the default 0.65, a half-block step of 0.5 passes while climbing a full block of
        // 1.0 in one move counts.
        if (vertical <= maxStep) {
            buffer(context.profile(), -1.0, 4.0);
            return;
        }

        final int limit = settings().getInt("buffer", 2);
        // With the default limit of 2, the returned level must pass 2 before flagging; the buffer
        // is reset after each flag.
        if (buffer(context.profile(), 1.0, limit + 1.0) > limit) {
            flag(context.profile(), 1.0, "stepped up " + Text.round(vertical, 3) + " blocks, limit " + Text.round(maxStep, 2));
            resetBuffer(context.profile());
        }
    }
}
