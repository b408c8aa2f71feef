/*
 * Detects landings that skip fall damage by comparing the drop measured from moves with the fall
 * distance the server holds for the player. A per-player Fall under the "fall" state key records
 * the highest Y seen while airborne. The first grounded move turns that into a drop and clears it.
 * Exemptions, slowing effects, swimming and nearby liquid, climbable, sticky or bouncy blocks also
 * clear it, so no fall spans them.
 */
package org.talrilio.checks.movement;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Blocks;
import org.talrilio.util.Text;

/** Flags landings where the reported fall distance does not match the movement data. */
public final class NoFallCheck extends Check {

    private static final class Fall {
        /**
         * NEGATIVE_INFINITY marks that no fall is being tracked.
         */
        private double highest = Double.NEGATIVE_INFINITY;
    }

    private final Exemptions exemptions;

    public NoFallCheck(final Exemptions exemptions) {
        super("nofall", CheckCategory.MOVEMENT, "Landing without taking the matching fall damage");
        this.exemptions = exemptions;
    }

    @Override
    public void onMove(final MoveContext context) {
        final PlayerProfile profile = context.profile();
        // Fetched before the exemption test so an exempt move can still clear a fall in progress.
        final Fall fall = state(profile, "fall", Fall::new);

        if (exemptions.movementExempt(profile)) {
            fall.highest = Double.NEGATIVE_INFINITY;
            return;
        }
        final Player player = profile.player();
        if (player.getPotionEffect(PotionEffectType.SLOW_FALLING) != null
                || player.getPotionEffect(PotionEffectType.LEVITATION) != null
                || player.isSwimming()
                || Blocks.nearLiquid(context.to(), 2)
                || Blocks.nearClimbable(context.to())
                || Blocks.nearSticky(context.to())
                || Blocks.nearBouncy(context.to())) {
            fall.highest = Double.NEGATIVE_INFINITY;
            return;
        }

        if (!context.onGround()) {
            // Uses the start of each airborne move, so the peak of a jump is the highest from
            // position reached.
            fall.highest = Math.max(fall.highest, context.from().getY());
            return;
        }
        if (fall.highest == Double.NEGATIVE_INFINITY) {
            // A grounded move with no tracked fall, such as walking, has nothing to compare.
            return;
        }

        // From a highest Y of 80 landing at 74, the computed drop is 6, which passes the 3.5
        // minimum.
        final double computed = fall.highest - context.to().getY();
        fall.highest = Double.NEGATIVE_INFINITY;

        final double minimum = settings().getDouble("min-fall-distance", 3.5);
        if (computed < minimum) {
            return;
        }

        final double reported = player.getFallDistance();
        // For that drop of 6, a reported distance of 3 or more passes; 2.5 counts as suspicious.
        if (reported >= computed * 0.5) {
            reward(profile, 0.5);
            resetBuffer(profile);
            return;
        }

        // The limit is read twice with the same default of 2, so the returned level must pass 2 to
        // flag.
        if (buffer(profile, 1.0, settings().getInt("buffer", 2) + 1.0) > settings().getInt("buffer", 2)) {
            flag(profile, 1.0, "fell " + Text.round(computed, 2) + " blocks but reported " + Text.round(reported, 2));
            resetBuffer(profile);
        }
    }
}
