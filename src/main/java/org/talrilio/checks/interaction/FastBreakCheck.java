/*
 * Detects blocks broken sooner than their break speed allows by timing each block from its first
 * damage to its break. A damage event stores the start time, the expected tick count and the
 * block's coordinates in a per-player Progress under the "progress" state key. A break of the same
 * coordinates then compares the elapsed milliseconds with that expectation. A break with no
 * matching damage is ignored, so damage must come first. Too-fast breaks only raise a buffer, and
 * a flag fires once the buffer passes the configured limit.
 */
package org.talrilio.checks.interaction;

import org.bukkit.Material;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.exempt.Exemptions;

/** Flags blocks broken faster than the player's break speed allows. */
public final class FastBreakCheck extends Check {

    private final Exemptions exemptions;

    /**
     * Per-player record of the block being mined; a startedAt of zero means no break is pending.
     */
    private static final class Progress {
        private long startedAt;
        private int expectedTicks;
        private int x;
        private int y;
        private int z;
        private Material material = Material.AIR;
    }

    public FastBreakCheck(final Exemptions exemptions) {
        super("fastbreak", CheckCategory.INTERACTION, "Breaking blocks faster than the tool allows");
        this.exemptions = exemptions;
    }

    @Override
    public void onBlockDamage(final BlockContext context) {
        if (exemptions.interactionExempt(context.profile())) {
            return;
        }
        final Progress progress = state(context.profile(), "progress", Progress::new);
        final float speed = context.block().getBreakSpeed(context.profile().player());
        progress.startedAt = System.currentTimeMillis();
        // A speed of 0.1 gives ceil(1 / 0.1) = 10 ticks; a speed of zero or below stores
        // MAX_VALUE, which the break handler treats as not measurable.
        progress.expectedTicks = speed <= 0 ? Integer.MAX_VALUE : (int) Math.ceil(1.0F / speed);
        progress.x = context.block().getX();
        progress.y = context.block().getY();
        progress.z = context.block().getZ();
        progress.material = context.block().getType();
    }

    @Override
    public void onBlockBreak(final BlockContext context) {
        if (exemptions.interactionExempt(context.profile())) {
            return;
        }
        final PlayerProfile profile = context.profile();
        final Progress progress = state(profile, "progress", Progress::new);
        // Skips breaks with no recorded start and breaks of a block other than the one last
        // damaged.
        if (progress.startedAt == 0
                || progress.x != context.block().getX()
                || progress.y != context.block().getY()
                || progress.z != context.block().getZ()) {
            return;
        }
        // Math.max keeps the elapsed time from going negative.
        final long actual = Math.max(0, System.currentTimeMillis() - progress.startedAt);
        // Clearing the start means a second break at the same spot is skipped until a new damage
        // event arrives.
        progress.startedAt = 0;
        // Blocks expected to take one tick or fewer, and blocks with no valid speed, are not
        // judged.
        if (progress.expectedTicks <= 1 || progress.expectedTicks == Integer.MAX_VALUE) {
            return;
        }

        final int tolerance = settings().getInt("tolerance-ticks", 2);
        // With 10 expected ticks and the default tolerance of 2, the minimum is (10 - 2) * 50 =
        // 400 ms; if tolerance exceeds the ticks, the minimum is 0.
        final long expectedMillis = Math.max(0, (progress.expectedTicks - tolerance) * 50L);
        if (actual >= expectedMillis) {
            // A break at normal speed lowers the buffer, so isolated fast breaks wear off.
            buffer(profile, -1.0, 4.0);
            return;
        }

        final int limit = settings().getInt("buffer", 2);
        // Passing limit + 1 as the bound lets the returned level rise past limit so the flag can
        // fire.
        if (buffer(profile, 1.0, limit + 1.0) > limit) {
            flag(profile, 1.0, "broke " + progress.material
                    + " in " + actual + "ms, expected at least " + expectedMillis + "ms");
            resetBuffer(profile);
        }
    }
}
