/*
 * On each swing by a non-exempt SentinelPlayer, flags a clicks-per-second value above max-cps.
 * Then, when the player's click-interval history is long enough, it flags intervals whose spread
 * is too narrow at an average under 250 ms. Profiles of any other type are skipped before either
 * test.
 */
package org.talrilio.checks.combat;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.exempt.Exemptions;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Mth;
import org.talrilio.util.Text;

public final class AutoClickerCheck extends Check {

    private final Exemptions exemptions;

    public AutoClickerCheck(final Exemptions exemptions) {
        super("autoclicker", CheckCategory.COMBAT,
                "Click rate or click timing that is too consistent");
        this.exemptions = exemptions;
    }

    @Override
    public void onSwing(final PlayerProfile profile) {
        // The pattern also binds player, which supplies the interval history used further down.
        if (exemptions.combatExempt(profile) || !(profile instanceof SentinelPlayer player)) {
            return;
        }

        double cps = profile.clicksPerSecond();
        double maxCps = settings().getDouble("max-cps", 18);
        if (cps > maxCps) {
            flag(profile, 1.0, "clicked " + Text.round(cps, 1) + " times per second, limit "
                    + Text.round(maxCps, 1));
        }

        // The whole returned array is used, and its length is the sample count. Fewer than
        // sample-size intervals ends the swing after the rate test.
        double[] intervals = player.clickIntervals();
        int sampleSize = settings().getInt("sample-size", 20);
        if (intervals.length < sampleSize) {
            return;
        }

        double deviation = Mth.deviation(intervals, intervals.length);
        double average = Mth.average(intervals, intervals.length);
        // A narrow spread of click intervals at a plausible average points to scheduled clicks.
        double minDeviation = settings().getDouble("min-deviation", 12);
        // Intervals all near 100 ms (about ten clicks per second) with a deviation of 5 fall below
        // the default 12 and are flagged. An average of 300 ms is never flagged by this test.
        if (average > 0 && average < 250 && deviation < minDeviation) {
            flag(profile, 1.0, "click interval deviation " + Text.round(deviation, 2)
                    + "ms over " + intervals.length + " clicks, average "
                    + Text.round(average, 1) + "ms");
        }
    }
}
