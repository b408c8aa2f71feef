/*
 * Detects fast placing by keeping each player's placement timestamps in a sliding one-second
 * window under the "history" state key. Each placement adds a timestamp and drops old ones, then
 * flags when more remain than the max-per-second setting allows.
 */
package org.talrilio.checks.interaction;

import java.util.ArrayDeque;
import java.util.Deque;

import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.exempt.Exemptions;

/** Flags blocks being placed faster than a client can send them. */
public final class FastPlaceCheck extends Check {

    private static final class History {
        private final Deque<Long> times = new ArrayDeque<>();
    }

    private final Exemptions exemptions;

    public FastPlaceCheck(final Exemptions exemptions) {
        super("fastplace", CheckCategory.INTERACTION, "Placing blocks faster than a client can send");
        this.exemptions = exemptions;
    }

    @Override
    public void onBlockPlace(final BlockContext context) {
        if (exemptions.interactionExempt(context.profile())) {
            return;
        }
        final History history = state(context.profile(), "history", History::new);
        final long now = System.currentTimeMillis();
        history.times.addLast(now);
        // Drops timestamps more than 1000 ms old; the entry just added is never dropped, so the
        // window holds at least one entry.
        while (!history.times.isEmpty() && now - history.times.peekFirst() > 1_000) {
            history.times.removeFirst();
        }

        final int maxPerSecond = settings().getInt("max-per-second", 12);
        // With the default of 12, a 13th placement inside one second flags; clearing the window
        // means the next flag needs a fresh run over the limit.
        if (history.times.size() > maxPerSecond) {
            flag(context.profile(), 1.0,
                    "placed " + history.times.size() + " blocks in one second, limit " + maxPerSecond);
            history.times.clear();
        }
    }
}
