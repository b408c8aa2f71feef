/*
 * Turns a player's movement and rotation into behaviour bot signals and a bot score. onMove and
 * onRotate update streak counters on the SentinelPlayer. evaluate then turns those counters, and
 * the time since joining, into signals and a score. Trails sit in a HashMap keyed by UUID, and
 * forget drops a player's entry.
 */
package org.talrilio.bot;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.talrilio.api.bot.BotSignal;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Mth;

public final class BehaviourProfiler {

    /**
     * Last two recorded horizontal positions, the older one in previous and the newer in current;
     * points counts how many of them are filled.
     */
    private static final class Trail {
        private double previousX;
        private double previousZ;
        private double currentX;
        private double currentZ;
        private int points;
    }

    private final Map<UUID, Trail> trails;
    private final SentinelConfig config;

    public BehaviourProfiler(SentinelConfig config) {
        this.trails = new HashMap<>();
        this.config = config;
    }

    public void onMove(SentinelPlayer player, Location to, double horizontal) {
        if (!config.flag("bot.behaviour.enabled", true)) {
            return;
        }
        Trail trail = trails.computeIfAbsent(player.uuid(), ignored -> new Trail());
        // Moves slower than 0.05 reset the straight-line streak and empty the trail, so the next
        // two moves only refill it.
        if (horizontal < 0.05) {
            player.straightLineStreak(0);
            trail.points = 0;
            return;
        }
        if (trail.points >= 2) {
            // Passes the older point, the new point and the newer recorded point. A result under
            // the threshold extends the streak, and any other result resets it.
            double deviation = Mth.lineDeviation(trail.previousX, trail.previousZ, to.getX(), to.getZ(), trail.currentX, trail.currentZ);
            if (deviation < config.number("bot.behaviour.straight-line-threshold", 0.0008D)) {
                player.straightLineStreak(player.straightLineStreak() + 1);
            } else {
                player.straightLineStreak(0);
            }
        }
        trail.previousX = trail.currentX;
        trail.previousZ = trail.currentZ;
        trail.currentX = to.getX();
        trail.currentZ = to.getZ();
        // Capped at 3 because only points >= 2 is ever tested.
        trail.points = Math.min(3, trail.points + 1);
    }

    public void onRotate(SentinelPlayer player, float yawDelta, float pitchDelta) {
        if (!config.flag("bot.behaviour.enabled", true)) {
            return;
        }
        // Only a move with no turning while the last horizontal speed is above 0.05 counts;
        // anything else resets the streak.
        if (yawDelta == 0F && pitchDelta == 0F && player.lastHorizontal() > 0.05D) {
            player.zeroRotationStreak(player.zeroRotationStreak() + 1);
        } else {
            player.zeroRotationStreak(0);
        }
    }

    public void evaluate(SentinelPlayer player) {
        // These three signals are recomputed on each call, and any other signals in the set stay.
        player.signals().remove(BotSignal.STRAIGHT_LINE);
        player.signals().remove(BotSignal.ZERO_ROTATION);
        player.signals().remove(BotSignal.NO_ACTIVITY);

        if (config.flag("bot.behaviour.enabled", true)) {
            if (player.straightLineStreak() >= config.integer("bot.behaviour.straight-line-samples", 120)) {
                player.signals().add(BotSignal.STRAIGHT_LINE);
            }
            if (player.zeroRotationStreak() >= config.integer("bot.behaviour.zero-rotation-samples", 160)) {
                player.signals().add(BotSignal.ZERO_ROTATION);
            }
        }

        if (config.flag("bot.activity.enabled", true)) {
            long elapsed = System.currentTimeMillis() - player.joinedAt();
            // Seconds times 1000L gives milliseconds as a long, so the default 25 becomes 25000.
            long required = config.integer("bot.activity.require-seconds", 25) * 1000L;
            if (elapsed > required) {
                boolean idle = (config.flag("bot.activity.require-movement", true) && !player.moved())
                        || (config.flag("bot.activity.require-rotation", true) && !player.rotated());
                if (idle) {
                    player.signals().add(BotSignal.NO_ACTIVITY);
                }
            }
        }

        // 30 points for each signal of any kind in the set: two signals give 60, three give 90.
        player.botScore(player.signals().size() * 30D);
    }

    public void forget(UUID uuid) {
        trails.remove(uuid);
    }

    public void clear() {
        trails.clear();
    }
}
