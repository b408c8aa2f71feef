/*
 * Judges each inventory click against the player's state at that moment. A click counts as
 * suspicious when the player is sprinting, has been airborne for more than 6 ticks, or moved more
 * than 0.18 horizontally on the last move. Suspicious clicks raise a buffer and calm clicks lower
 * it. A flag fires once the buffer passes the configured limit.
 */
package org.talrilio.checks.interaction;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Text;

/** Flags inventory use while sprinting, moving or airborne. */
public final class InventoryCheck extends Check {

    private final Exemptions exemptions;

    public InventoryCheck(final Exemptions exemptions) {
        super("inventory", CheckCategory.INTERACTION, "Using the inventory while sprinting or in mid air");
        this.exemptions = exemptions;
    }

    @Override
    public void onInventoryClick(final PlayerProfile profile) {
        if (exemptions.interactionExempt(profile)) {
            return;
        }
        final boolean sprinting = profile.player().isSprinting();
        final boolean airborne = profile.airTicks() > 6;
        final boolean moving = profile.lastHorizontal() > 0.18;

        // A click with none of the three conditions is treated as normal use and lowers the
        // buffer.
        if (!sprinting && !airborne && !moving) {
            buffer(profile, -1.0, 6.0);
            return;
        }

        final int limit = settings().getInt("buffer", 3);
        // The default limit of 3 needs the returned level to pass 3 before flagging; the buffer is
        // then reset.
        if (buffer(profile, 1.0, limit + 1.0) > limit) {
            flag(profile, 1.0, "inventory click while sprinting=" + sprinting
                    + " airTicks=" + profile.airTicks() + " speed=" + Text.round(profile.lastHorizontal(), 3));
            resetBuffer(profile);
        }
    }
}
