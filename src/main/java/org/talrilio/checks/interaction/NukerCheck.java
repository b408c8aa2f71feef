/*
 * Detects mass block breaking by keeping each player's breaks, with time and coordinates, in a
 * sliding one-second window under the "history" state key. Once the window holds more than
 * max-per-second breaks, it measures how far apart the blocks are. It flags with weight 2 when
 * they span more than max-spread, and with weight 1 otherwise. Either branch empties the window.
 */
package org.talrilio.checks.interaction;

import java.util.ArrayDeque;
import java.util.Deque;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Text;

/** Flags breaking many blocks in a short time, especially when spread out. */
public final class NukerCheck extends Check {

    /**
     * One break: when it happened and the block coordinates, used for both the time window and the
     * spread.
     */
    private record Broken(long time, int x, int y, int z) {
    }

    private static final class History {
        private final Deque<Broken> entries = new ArrayDeque<>();
    }

    private final Exemptions exemptions;

    public NukerCheck(final Exemptions exemptions) {
        super("nuker", CheckCategory.INTERACTION, "Breaking many spread out blocks in a short time");
        this.exemptions = exemptions;
    }

    @Override
    public void onBlockBreak(final BlockContext context) {
        if (exemptions.interactionExempt(context.profile())) {
            return;
        }
        final History history = state(context.profile(), "history", History::new);
        final long now = System.currentTimeMillis();
        history.entries.addLast(new Broken(now, context.block().getX(), context.block().getY(), context.block().getZ()));
        // Drops breaks older than 1000 ms; the entry just added always stays.
        while (!history.entries.isEmpty() && now - history.entries.peekFirst().time() > 1_000) {
            history.entries.removeFirst();
        }

        final int maxPerSecond = settings().getInt("max-per-second", 8);
        // With the default of 8, only a ninth break within one second goes on to the spread test.
        if (history.entries.size() <= maxPerSecond) {
            return;
        }

        final double spread = spread(history);
        final double maxSpread = settings().getDouble("max-spread", 3.5);
        // Spread is measured in whole blocks along a single axis, so 3.5 means a span of 4 or more
        // triggers the heavier flag.
        if (spread > maxSpread) {
            flag(context.profile(), 2.0, "broke " + history.entries.size()
                    + " blocks in one second across " + Text.round(spread, 2) + " blocks");
            history.entries.clear();
        } else {
            flag(context.profile(), 1.0, "broke " + history.entries.size()
                    + " blocks in one second, limit " + maxPerSecond);
            history.entries.clear();
        }
    }

    /**
     * Returns the widest extent along any single axis of the blocks in the window. With x from 10
     * to 14, a fixed y and z from 3 to 5, the result is max(4, 0, 2) = 4. It is only called when
     * the window is non-empty, so the min and max seeds are always replaced.
     */
    private double spread(final History history) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (final Broken entry : history.entries) {
            minX = Math.min(minX, entry.x()); minY = Math.min(minY, entry.y()); minZ = Math.min(minZ, entry.z());
            maxX = Math.max(maxX, entry.x()); maxY = Math.max(maxY, entry.y()); maxZ = Math.max(maxZ, entry.z());
        }
        return Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
    }
}
