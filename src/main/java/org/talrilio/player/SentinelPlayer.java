/*
 * Holds the per-player state that checks read and update: violation levels with their last-touch
 * times, timed exemptions, recent movement and rotation, a ring buffer of click times, recent
 * attack targets, bot-verification flags and a free-form storage map. Movement, rotation, click
 * and attack events feed the update and record methods, and the getters derive their results from
 * what those calls left behind. Expiring data is kept as absolute millisecond timestamps and
 * compared against the clock on each read, so no timer clears it. The storage map is handed out
 * live, and Punishments keeps its per-check ladder markers in it.
 */
package org.talrilio.player;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.talrilio.api.bot.BotSignal;
import org.talrilio.api.data.MiningStats;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.exempt.ExemptType;
import org.talrilio.config.SentinelConfig;

public final class SentinelPlayer implements PlayerProfile {
    /**
     * Capacity of the click ring buffer; once 40 clicks are recorded, each new click overwrites
     * the oldest one.
     */
    private static final int CLICK_SAMPLES = 40;

    private final Player player;
    private final UUID uuid;
    private final String name;
    private final String address;
    private final long joinedAt = System.currentTimeMillis();
    private final MiningState mining;

    private final Map<String, Double> violations = new LinkedHashMap<>();
    /**
     * Time each check last changed through addViolation; checks never touched report joinedAt
     * instead.
     */
    private final Map<String, Long> violationTouched = new HashMap<>();
    /**
     * Maps each exemption to the absolute time it ends; expired entries stay here until
     * overwritten or removed, but read as inactive.
     */
    private final Map<ExemptType, Long> exemptions = new EnumMap<>(ExemptType.class);
    /**
     * Victim to time of last hit; pruned lazily when recentTargets(long) runs.
     */
    private final Map<UUID, Long> recentTargets = new LinkedHashMap<>();
    private final Set<BotSignal> signals = EnumSet.noneOf(BotSignal.class);
    private final Map<String, Object> storage = new HashMap<>();

    // ring buffer of click timestamps
    private final long[] clickTimes = new long[CLICK_SAMPLES];
    /**
     * clickIndex is the slot the next click writes to; clickCount is how many slots hold real
     * timestamps, capped at CLICK_SAMPLES.
     */
    private int clickIndex;
    private int clickCount;

    private Location lastLocation;
    private double lastHorizontal;
    private double lastVertical;
    private boolean lastOnGround = true;
    private int airTicks;
    private int groundTicks;
    private float lastYaw;
    private float lastPitch;
    private long lastMoveAt = System.currentTimeMillis();
    private long lastAttackAt;

    private double botScore;
    private boolean verified;
    private boolean verifying;
    /**
     * moved and rotated turn true on the first real movement or rotation; no method here sets them
     * back to false.
     */
    private boolean moved;
    private boolean rotated;
    private int straightLineStreak;
    private int zeroRotationStreak;
    private boolean alertsEnabled;
    private boolean verboseEnabled;

    public SentinelPlayer(Player player, SentinelConfig config) {
        this.player = player;
        this.uuid = player.getUniqueId();
        this.name = player.getName();
        // Falls back to "unknown" when the player has no socket address.
        this.address = player.getAddress() == null ? "unknown" : player.getAddress().getAddress().getHostAddress();
        this.mining = new MiningState(config);
        // Cloned so later changes to the player's live location do not alter the stored baseline;
        // its yaw and pitch seed the first rotation comparison.
        this.lastLocation = player.getLocation().clone();
        this.lastYaw = lastLocation.getYaw();
        this.lastPitch = lastLocation.getPitch();
    }

    @Override public Player player() { return player; }
    @Override public UUID uuid() { return uuid; }
    @Override public String name() { return name; }
    @Override public String address() { return address; }
    @Override public long joinedAt() { return joinedAt; }
    @Override public int ping() { return player.getPing(); }

    @Override
    public boolean exempt(ExemptType type) {
        Long until = exemptions.get(type);
        // Strictly greater, so an exemption ending exactly now already counts as expired.
        return until != null && until > System.currentTimeMillis();
    }

    @Override
    public void exempt(ExemptType type, long millis) {
        // Zero or negative durations cancel the exemption instead of storing an end time in the
        // past.
        if (millis <= 0) {
            exemptions.remove(type);
            return;
        }
        exemptions.put(type, System.currentTimeMillis() + millis);
    }

    public void clearExempt(ExemptType type) {
        exemptions.remove(type);
    }

    public Set<ExemptType> activeExemptions() {
        Set<ExemptType> active = EnumSet.noneOf(ExemptType.class);
        long now = System.currentTimeMillis();
        for (Map.Entry<ExemptType, Long> entry : exemptions.entrySet()) {
            if (entry.getValue() > now) {
                active.add(entry.getKey());
            }
        }
        return active;
    }

    @Override public boolean bypassing() { return player.hasPermission("sentinel.bypass"); }
    @Override public double violations(String check) { return violations.getOrDefault(check, 0.0D); }
    @Override public double totalViolations() { double sum = 0; for (double v : violations.values()) sum += v; return sum; }
    @Override public Map<String, Double> violationSnapshot() { return Map.copyOf(violations); }

    public double addViolation(String check, double amount, double max) {
        // Clamps to [0, max]: with 9 stored, adding 3 under a max of 10 stores 10, and a negative
        // amount can lower the level but never below 0. A result of 0 stays in the map.
        double next = Math.max(0.0D, Math.min(max, violations(check) + amount));
        violations.put(check, next);
        violationTouched.put(check, System.currentTimeMillis());
        return next;
    }

    public void setViolation(String check, double value) {
        // Zero or below drops the check entirely; a positive value replaces the level but leaves
        // the touch time as it was.
        if (value <= 0.0D) {
            violations.remove(check);
            violationTouched.remove(check);
        } else {
            violations.put(check, value);
        }
    }

    public void clearViolations() {
        violations.clear();
        violationTouched.clear();
    }

    /**
     * For never-touched checks the join time is returned, so time since last touch is measured
     * from login.
     */
    public long violationTouched(String check) { return violationTouched.getOrDefault(check, joinedAt); }

    /**
     * Returns a copy so callers cannot move the stored location.
     */
    @Override public Location lastLocation() { return lastLocation.clone(); }
    @Override public double lastHorizontal() { return lastHorizontal; }
    @Override public double lastVertical() { return lastVertical; }
    @Override public boolean lastOnGround() { return lastOnGround; }
    @Override public int airTicks() { return airTicks; }
    @Override public int groundTicks() { return groundTicks; }
    @Override public float lastYaw() { return lastYaw; }
    @Override public float lastPitch() { return lastPitch; }
    public long lastMoveAt() { return lastMoveAt; }

    public void updateMovement(Location to, double horizontal, double vertical, boolean onGround) {
        this.lastLocation = to.clone();
        this.lastHorizontal = horizontal;
        this.lastVertical = vertical;
        this.lastOnGround = onGround;
        this.lastMoveAt = System.currentTimeMillis();
        // Ground and air counters reset each other, so after any update at most one of them is
        // nonzero.
        if (onGround) {
            groundTicks++;
            airTicks = 0;
        } else {
            airTicks++;
            groundTicks = 0;
        }
        // Horizontal movement of 0.01 or less does not set the moved flag.
        if (horizontal > 0.01D) {
            moved = true;
        }
    }

    public void updateRotation(float yaw, float pitch) {
        // Only an actual change in yaw or pitch sets rotated; the stored angles are updated either
        // way.
        if (yaw != lastYaw || pitch != lastPitch) {
            rotated = true;
        }
        lastYaw = yaw;
        lastPitch = pitch;
    }

    @Override
    public double clicksPerSecond() {
        // Fewer than two samples returns 0, so a single recent click reads as 0 rather than 1.
        if (clickCount < 2) {
            return 0;
        }
        long now = System.currentTimeMillis();
        int inWindow = 0;
        // Counts stored clicks no older than 1000 ms, giving the click rate over the last second;
        // clicks 100, 400 and 900 ms ago give 3. Buffer order does not matter for this count.
        for (int i = 0; i < clickCount; i++) {
            if (now - clickTimes[i] <= 1000L) {
                inWindow++;
            }
        }
        return inWindow;
    }

    public void recordClick() {
        // Writes the current time at clickIndex and wraps, so after slot 39 the next click goes to
        // slot 0.
        clickTimes[clickIndex] = System.currentTimeMillis();
        clickIndex = (clickIndex + 1) % CLICK_SAMPLES;
        clickCount = Math.min(CLICK_SAMPLES, clickCount + 1);
    }

    public double[] clickIntervals() {
        if (clickCount < 3) {
            return new double[0];
        }
        // Slots 0 to clickCount-1 hold every stored click both before and after the buffer fills,
        // so copying them and sorting restores time order across the wrap point.
        long[] ordered = new long[clickCount];
        System.arraycopy(clickTimes, 0, ordered, 0, clickCount);
        Arrays.sort(ordered);
        // n clicks give n-1 gaps; clicks at 100, 250 and 330 ms give intervals 150 and 80.
        double[] intervals = new double[clickCount - 1];
        for (int i = 1; i < clickCount; i++) {
            intervals[i - 1] = ordered[i] - ordered[i - 1];
        }
        return intervals;
    }

    @Override public long lastAttackAt() { return lastAttackAt; }
    public void recordAttack(UUID victim) {
        lastAttackAt = System.currentTimeMillis();
        // Hitting the same victim again only refreshes its timestamp.
        recentTargets.put(victim, lastAttackAt);
    }

    @Override
    public int recentTargets() {
        // Default counting window is one second.
        return recentTargets(1000L);
    }

    public int recentTargets(long windowMillis) {
        // With a 1000 ms window, an entry 800 ms old is counted, one 3000 ms old is kept but not
        // counted, and one 6000 ms old is removed.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Long>> iterator = recentTargets.entrySet().iterator();
        int count = 0;
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // entries older than the window (and at least five seconds) are pruned
            if (now - entry.getValue() > Math.max(windowMillis, 5000L)) {
                iterator.remove();
            } else if (now - entry.getValue() <= windowMillis) {
                count++;
            }
        }
        return count;
    }

    @Override public MiningStats mining() { return mining; }
    public MiningState miningState() { return mining; }

    @Override public double botScore() { return botScore; }
    /**
     * Clamped to 0..100; 130 stores 100 and -5 stores 0.
     */
    public void botScore(double value) { this.botScore = Math.max(0, Math.min(100, value)); }
    /**
     * Returns the live set, so callers add and remove signals on it directly.
     */
    public Set<BotSignal> signals() { return signals; }
    @Override public boolean verified() { return verified; }
    public void verified(boolean value) { this.verified = value; }
    @Override public boolean verifying() { return verifying; }
    public void verifying(boolean value) { this.verifying = value; }
    public boolean moved() { return moved; }
    public boolean rotated() { return rotated; }
    public int straightLineStreak() { return straightLineStreak; }
    public void straightLineStreak(int value) { this.straightLineStreak = value; }
    public int zeroRotationStreak() { return zeroRotationStreak; }
    public void zeroRotationStreak(int value) { this.zeroRotationStreak = value; }
    @Override public boolean alertsEnabled() { return alertsEnabled; }
    @Override public void alertsEnabled(boolean value) { this.alertsEnabled = value; }
    @Override public boolean verboseEnabled() { return verboseEnabled; }
    @Override public void verboseEnabled(boolean value) { this.verboseEnabled = value; }
    /**
     * Live map shared by all callers; Punishments stores its "punish:<check>" markers here.
     */
    @Override public Map<String, Object> storage() { return storage; }
}
