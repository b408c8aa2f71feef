/*
 * Compares each attack's reach against max-reach plus tolerance, which is 3.05 + 0.15 = 3.2 blocks
 * by default. Attacks within range lower the buffer and reward the profile. Attacks beyond it
 * raise the buffer, and past the configured limit they flag, reset the buffer and cancel the
 * attack.
 */
package org.talrilio.checks.combat;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.AttackContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Text;

public final class ReachCheck extends Check {

    private final Exemptions exemptions;

    public ReachCheck(final Exemptions exemptions) {
        super("reach", CheckCategory.COMBAT, "Hitting targets further away than vanilla allows");
        this.exemptions = exemptions;
    }

    @Override
    public void onAttack(final AttackContext context) {
        if (exemptions.combatExempt(context.profile())) {
            // Resetting here means out-of-range hits from before an exempt period do not count
            // after it.
            resetBuffer(context.profile());
            return;
        }

        double maxReach = settings().getDouble("max-reach", 3.05);
        double tolerance = settings().getDouble("tolerance", 0.15);
        double reach = context.reach();

        // With the defaults, a reach of 3.18 passes and 3.25 counts toward the buffer. The flag
        // message reports max-reach without the tolerance.
        if (reach <= maxReach + tolerance) {
            buffer(context.profile(), -1, 6);
            reward(context.profile(), 0.25);
            return;
        }

        int limit = settings().getInt("buffer", 3);
        // Passing limit + 1 as the cap lets the value exceed limit. The buffer is then reset, so
        // later flags need a new run of far hits.
        if (buffer(context.profile(), 1, limit + 1) > limit) {
            flag(context.profile(), 1.0,
                    "reached " + Text.round(reach, 3) + " blocks, limit " + Text.round(maxReach, 2));
            resetBuffer(context.profile());
            context.cancel();
        }
    }
}
