/*
 * On each rotation from a non-exempt player, records the pitch change in a 64-slot ring and runs
 * two tests that act only while the player attacked within the last 1.5 seconds. A single pitch
 * change above max-pitch-snap raises the per-check buffer and flags once it passes the configured
 * limit; any other rotation lowers the buffer. Once enough samples are held, a near-zero spread of
 * pitch changes with a positive average is flagged and the ring is emptied.
 */
package org.talrilio.checks.combat;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Mth;
import org.talrilio.util.Text;

public final class AimCheck extends Check {

    /**
     * index is the next slot to write; size counts the filled slots and stops at 64.
     */
    private static final class Rotations {
        private final double[] pitchDeltas = new double[64];
        private int index;
        private int size;
    }

    private final Exemptions exemptions;

    public AimCheck(final Exemptions exemptions) {
        super("aim", CheckCategory.COMBAT,
                "Rotation snaps or machine generated aim patterns");
        this.exemptions = exemptions;
    }

    @Override
    public void onRotate(final PlayerProfile profile, final float yawDelta, final float pitchDelta) {
        if (exemptions.combatExempt(profile)) {
            return;
        }
        boolean fighting = System.currentTimeMillis() - profile.lastAttackAt() < 1500;
        Rotations rotations = state(profile, "rotations", Rotations::new);

        rotations.pitchDeltas[rotations.index] = pitchDelta;
        // After 70 rotations, index is 6 and size is 64, so the oldest six samples have been
        // overwritten.
        rotations.index = (rotations.index + 1) % rotations.pitchDeltas.length;
        rotations.size = Math.min(rotations.pitchDeltas.length, rotations.size + 1);

        double maxSnap = settings().getDouble("max-pitch-snap", 35);
        if (fighting && pitchDelta > maxSnap) {
            int limit = settings().getInt("buffer", 4);
            // Passing limit + 1 as the cap lets the returned value exceed limit. The buffer is
            // reset after a flag, so the next flag needs a fresh run of snaps.
            if (buffer(profile, 1, limit + 1) > limit) {
                flag(profile, 1.0, "pitch snapped " + Text.round(pitchDelta, 2)
                        + " degrees while fighting");
                resetBuffer(profile);
            }
        } else {
            // Any rotation that is not a snap during a fight, including every rotation outside a
            // fight, lowers the buffer by half a step.
            buffer(profile, -0.5, 6);
        }

        // A long run of identical, non-zero pitch deltas while fighting points to generated rotations.
        if (!fighting || rotations.size < settings().getInt("min-gcd-samples", 30)) {
            return;
        }

        // The statistics cover only the first size slots. While the ring is filling, these are
        // exactly the written samples.
        double deviation = Mth.deviation(rotations.pitchDeltas, rotations.size);
        double average = Mth.average(rotations.pitchDeltas, rotations.size);
        // The average test rules out runs of zero or near-zero steps, and any run whose average is
        // negative.
        if (deviation < 0.002 && average > 0.01) {
            flag(profile, 1.0, "identical pitch steps of " + Text.round(average, 4)
                    + " over " + rotations.size + " samples");
            // Clearing both counters means the next pattern test needs min-gcd-samples new
            // rotations.
            rotations.size = 0;
            rotations.index = 0;
        }
    }
}
