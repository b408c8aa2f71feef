/*
 * Detects excess horizontal speed by comparing each move's horizontal distance with a limit built
 * for the player's state. Exempt players, swimmers, riders and players near liquid, climbable,
 * bouncy or sticky blocks reset the buffer. A move within limit plus tolerance earns a small
 * reward and lowers the buffer. A faster move raises it, and a flag fires once it passes the
 * buffer setting.
 */
package org.talrilio.checks.movement;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Blocks;
import org.talrilio.util.Text;

/** Flags horizontal movement faster than the server allows. */
public final class SpeedCheck extends Check {

    private final Exemptions exemptions;

    public SpeedCheck(final Exemptions exemptions) {
        super("speed", CheckCategory.MOVEMENT, "Horizontal movement faster than the server model allows");
        this.exemptions = exemptions;
    }

    @Override
    public void onMove(final MoveContext context) {
        if (exemptions.movementExempt(context.profile())) {
            resetBuffer(context.profile());
            return;
        }
        final Player player = context.profile().player();
        if (player.isSwimming() || player.isInsideVehicle() || Blocks.nearLiquid(context.to(), 1)
                || Blocks.nearClimbable(context.to()) || Blocks.nearBouncy(context.to()) || Blocks.nearSticky(context.to())) {
            resetBuffer(context.profile());
            return;
        }

        final double horizontal = context.horizontal();
        final double limit = limit(player, context);
        final double tolerance = settings().getDouble("tolerance", 0.06);
        final int bufferLimit = settings().getInt("buffer", 4);

        if (horizontal <= limit + tolerance) {
            reward(context.profile(), 0.25);
            // The bound passed here matches the one used when raising, so both share one ceiling.
            buffer(context.profile(), -1.0, bufferLimit + 1);
            return;
        }

        // Excess is measured from the limit itself, not from limit plus tolerance, so the reported
        // figure includes the tolerance.
        final double excess = horizontal - limit;
        final double level = buffer(context.profile(), 1.0, bufferLimit + 1);
        if (level > bufferLimit) {
            flag(context.profile(), 1.0, "moved " + Text.round(horizontal, 3)
                    + " blocks, limit " + Text.round(limit, 3) + ", excess " + Text.round(excess, 3));
            resetBuffer(context.profile());
        }
    }

    /**
     * Builds the allowed distance per move from a base of 0.345 sprinting or 0.225 walking, then
     * multiplies in walk speed, effects, the block below and air time. Sprinting with Speed II
     * (amplifier 1) gives 0.345 * 1.4 = 0.483; on ice with the default multiplier that becomes
     * 0.483 * 1.6 = 0.7728.
     */
    private double limit(final Player player, final MoveContext context) {
        double limit = player.isSprinting() ? 0.345 : 0.225;
        // The ratio to the default walk speed of 0.2 is floored at 1, so a lowered walk speed
        // never shrinks the limit.
        limit *= Math.max(1.0, player.getWalkSpeed() / 0.2f);

        final PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) {
            limit *= 1.0 + 0.2 * (speed.getAmplifier() + 1);
        }
        final PotionEffect slowness = player.getPotionEffect(PotionEffectType.SLOWNESS);
        if (slowness != null) {
            // Each slowness level removes 0.15, floored at 0.2; amplifier 5 would give 0.1, which
            // becomes 0.2.
            limit *= Math.max(0.2, 1.0 - 0.15 * (slowness.getAmplifier() + 1));
        }
        if (player.getPotionEffect(PotionEffectType.DOLPHINS_GRACE) != null) {
            limit *= 2.0;
        }

        final Material below = Blocks.below(context.to()).getType();
        if (Blocks.ice(below)) {
            limit *= settings().getDouble("ice-multiplier", 1.6);
        }
        if (Blocks.soulSpeed(below)) {
            limit *= 1.5;
        }
        // Both air multipliers can stack: a move that is airborne with 1 to 11 air ticks and did
        // not start on ground gets 1.9 * 1.08 = 2.052.
        if (!context.onGround() && context.profile().airTicks() < 12) {
            limit *= settings().getDouble("sprint-jump-multiplier", 1.9);
        }
        if (context.profile().airTicks() > 0 && !context.wasOnGround()) {
            limit *= 1.08;
        }
        return limit;
    }
}
