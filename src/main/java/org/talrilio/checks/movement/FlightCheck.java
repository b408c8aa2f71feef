/*
 * Detects sustained flight by judging a player's vertical movement after a long time in the air.
 * Moves are excused, with the buffer reset, when the player is exempt, has levitation or slow
 * falling, is swimming, or is near liquid, climbable, sticky or bouncy blocks. They are also
 * excused with solid ground within 2 below, or when either end of the move touches ground. After
 * max-air-ticks, rising flags at once, hovering builds a buffer toward a flag, and real descent
 * lowers it.
 */
package org.talrilio.checks.movement;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Blocks;
import org.talrilio.util.Text;

/** Flags players remaining airborne without a valid reason. */
public final class FlightCheck extends Check {

    private final Exemptions exemptions;

    public FlightCheck(final Exemptions exemptions) {
        super("flight", CheckCategory.MOVEMENT, "Staying airborne without a valid reason");
        this.exemptions = exemptions;
    }

    @Override
    public void onMove(final MoveContext context) {
        if (exemptions.movementExempt(context.profile())) {
            resetBuffer(context.profile());
            return;
        }
        final Player player = context.profile().player();
        if (player.getPotionEffect(PotionEffectType.LEVITATION) != null
                || player.getPotionEffect(PotionEffectType.SLOW_FALLING) != null
                || player.isSwimming()
                || Blocks.nearLiquid(context.to(), 1)
                || Blocks.nearClimbable(context.to())
                || Blocks.nearSticky(context.to())
                || Blocks.nearBouncy(context.to())
                || Blocks.solidBelow(context.to(), 2.0)) {
            resetBuffer(context.profile());
            return;
        }

        // Only moves that start and end airborne are checked.
        if (context.onGround() || context.wasOnGround()) {
            resetBuffer(context.profile());
            return;
        }

        final int maxAirTicks = settings().getInt("max-air-ticks", 24);
        final double minDescend = settings().getDouble("min-descend", 0.02);
        final double tolerance = settings().getDouble("tolerance", 0.02);

        // Fewer than 24 air ticks by default is a normal jump or fall; the buffer is left as it
        // is.
        if (context.profile().airTicks() < maxAirTicks) {
            return;
        }

        final double vertical = context.vertical();
        // A rise such as dy 0.05 against the 0.02 tolerance flags immediately with weight 1.5,
        // with no buffer.
        if (vertical > tolerance) {
            flag(context.profile(), 1.5, "rose " + Text.round(vertical, 3)
                    + " after " + context.profile().airTicks() + " air ticks");
            return;
        }

        // A dy between -0.02 and the tolerance, for example -0.01, counts as hovering.
        if (vertical > -minDescend) {
            final double level = buffer(context.profile(), 1.0, 6.0);
            // The buffer bound of 6 and flag threshold of 3 are fixed here rather than read from
            // settings.
            if (level > 3.0) {
                flag(context.profile(), 1.0, "hovered with dy " + Text.round(vertical, 4)
                        + " for " + context.profile().airTicks() + " air ticks");
                resetBuffer(context.profile());
            }
        } else {
            // Falling faster than min-descend is normal gravity and lowers the buffer.
            buffer(context.profile(), -1.0, 6.0);
        }
    }
}
