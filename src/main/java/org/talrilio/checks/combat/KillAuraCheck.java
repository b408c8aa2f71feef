/*
 * On each attack by a non-exempt profile, an angle above max-angle raises the per-check buffer.
 * Past the limit, it flags with weight 1.5, resets the buffer and cancels the attack. For a
 * SentinelPlayer only, it then flags with weight 2.0 when recentTargets over the window exceeds
 * max-targets, and with weight 1.0 when the attacker is blocking and sprinting.
 */
package org.talrilio.checks.combat;

import org.bukkit.entity.Player;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.AttackContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;

public final class KillAuraCheck extends Check {

    private final Exemptions exemptions;

    public KillAuraCheck(final Exemptions exemptions) {
        super("killaura", CheckCategory.COMBAT,
                "Attacks outside the view cone or across several targets");
        this.exemptions = exemptions;
    }

    @Override
    public void onAttack(final AttackContext context) {
        if (exemptions.combatExempt(context.profile())) {
            return;
        }

        double maxAngle = settings().getDouble("max-angle", 85);
        if (context.angle() > maxAngle) {
            int limit = settings().getInt("buffer", 2);
            if (buffer(context.profile(), 1, limit + 1) > limit) {
                flag(context.profile(), 1.5, "attacked at " + Text.round(context.angle(), 1)
                        + " degrees, limit " + Text.round(maxAngle, 1));
                resetBuffer(context.profile());
                // Only the attack that crosses the limit is cancelled; earlier wide-angle attacks
                // that fed the buffer go through.
                context.cancel();
            }
        } else {
            // Attacks inside the cone lower the buffer by one step, so occasional wide hits
            // between normal ones do not build up.
            buffer(context.profile(), -1, 4);
        }

        if (!(context.profile() instanceof SentinelPlayer player)) {
            return;
        }
        long window = settings().getLong("multi-target-window-millis", 1000);
        int maxTargets = settings().getInt("max-targets", 2);
        int targets = player.recentTargets(window);
        // With the defaults, a third target within one second flags. This test is neither buffered
        // nor cancelling, so each further attack over the count flags again.
        if (targets > maxTargets) {
            flag(context.profile(), 2.0, "hit " + targets + " targets within " + window + "ms");
        }

        Player attacker = context.profile().player();
        // Checked on every attack that reaches this point, independently of the two tests above.
        if (attacker.isBlocking() && attacker.isSprinting()) {
            flag(context.profile(), 1.0, "attacked while blocking and sprinting");
        }
    }
}
