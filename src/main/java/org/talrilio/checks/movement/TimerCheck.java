/*
 * Detects clients that send movement updates faster than the 50 ms server tick. For each player it
 * sums how far each gap between moves falls short of 50 ms. After sample-size moves it compares
 * the expected window time with the time that really passed, then flags or rewards the player and
 * starts a fresh window.
 */
package org.talrilio.checks.movement;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.exempt.ExemptType;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Text;

public final class TimerCheck extends Check {

    private final Exemptions exemptions;

    public TimerCheck(final Exemptions exemptions) {
        super("timer", CheckCategory.MOVEMENT, "Sending movement updates faster than the tick rate");
        this.exemptions = exemptions;
    }

    @Override
    public void onMove(final MoveContext context) {
        PlayerProfile profile = context.profile();
        Balance balance = state(profile, "balance", Balance::new);
        long now = System.currentTimeMillis();

        // Exempt situations clear the window and restamp the time, so the gap that spans a
        // teleport, join or lag spike is never counted.
        if (exemptions.exemptAny(profile, ExemptType.PERMISSION, ExemptType.LAG,
                ExemptType.JOIN, ExemptType.TELEPORT, ExemptType.WORLD_CHANGE, ExemptType.RESPAWN)) {
            balance.lastMove = now;
            balance.drift = 0;
            balance.samples = 0;
            return;
        }

        // The first move only records a baseline, since there is no earlier move to measure a gap
        // from.
        if (balance.lastMove == 0) {
            balance.lastMove = now;
            return;
        }

        // Drift grows when moves arrive closer together than one 50 ms tick
        long elapsed = now - balance.lastMove;
        balance.lastMove = now;
        // A 40 ms gap adds +10 and a 70 ms gap adds -20, so late packets can cancel out early
        // ones.
        balance.drift += 50.0 - elapsed;
        balance.samples++;

        int sampleSize = settings().getInt("sample-size", 60);
        if (balance.samples < sampleSize) {
            return;
        }

        double expected = sampleSize * 50.0;
        // The drift sum is the window's expected time minus its real time, so actual is the real
        // time spent. With 60 samples of 40 ms each, drift is 600, actual is 2400 and rate is 3000
        // / 2400 = 1.25, which is above 1.22 and flags.
        double actual = expected - balance.drift;
        // If the real time is zero or negative, the fixed 99.0 avoids dividing by zero and is sure
        // to exceed any normal limit.
        double rate = actual <= 0 ? 99.0 : expected / actual;
        balance.samples = 0;
        balance.drift = 0;

        double maxRate = settings().getDouble("max-rate", 1.22);
        if (rate > maxRate) {
            flag(profile, 1.0, "movement rate " + Text.round(rate, 3) + "x, limit " + Text.round(maxRate, 2) + "x");
        } else {
            reward(profile, 0.5);
        }
    }

    private static final class Balance {
        private long lastMove;
        private double drift;
        private int samples;
    }
}
