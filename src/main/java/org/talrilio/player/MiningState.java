/*
 * Keeps a player's recent block breaks in a queue limited by count and by age, and derives x-ray
 * indicators from it. The indicators are ore ratio, how far any ore exceeds its expected share,
 * tunnel straightness, turns before ore finds, and the share of deep breaks. record appends a
 * sample, updates the running ore and deep counters, and then trims the queue. Every removal goes
 * through drop so those counters stay in step with the queue. score combines the weighted
 * indicators into a value from 0 to 100 and caches it for two seconds; record clears that cache by
 * zeroing its timestamp.
 */
package org.talrilio.player;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.talrilio.api.data.MiningStats;
import org.talrilio.config.SentinelConfig;
import org.talrilio.util.Mth;

/**
 * Rolling mining profile of a player.
 *
 * The list of recent block observations forms the sliding window. Every
 * derived factor is computed over this bounded list.
 */
public final class MiningState implements MiningStats {
    /**
     * Hard cap on the queue that holds even inside the time window; the oldest samples go first.
     */
    private static final int MAX_SAMPLES = 4096;

    /**
     * The ore and deep flags are fixed when a sample is recorded, so later config changes cannot
     * unbalance the counters.
     */
    private record Sample(long time, Material material, int x, int y, int z, boolean ore, boolean deep) {
    }

    private final SentinelConfig config;
    private final Deque<Sample> samples = new ArrayDeque<>();
    /**
     * Count per ore material; drop removes entries that reach zero, so only ores still in the
     * window are keys.
     */
    private final Map<Material, Integer> ores = new EnumMap<>(Material.class);
    private int oreCount;
    private int deepCount;
    /**
     * A value of 0 means no score is cached, so the next score() recomputes.
     */
    private long lastScoreAt;
    private double cachedScore;

    public MiningState(final SentinelConfig config) {
        this.config = config;
    }

    public void record(final Block block) {
        final Material material = block.getType();
        final boolean ore = isOre(material);
        final long now = System.currentTimeMillis();
        // The sample keeps whether it counted as deep, so drop() balances deepCount even after the
        // threshold changes.
        final boolean deep = block.getY() <= this.config.integer("xray.analytics.deep-y", 16);
        this.samples.addLast(new Sample(now, material, block.getX(), block.getY(), block.getZ(), ore, deep));
        if (ore) {
            this.oreCount++;
            this.ores.merge(material, 1, Integer::sum);
        }
        if (deep) {
            this.deepCount++;
        }
        // The count cap is applied before the age prune, and each removed sample is undone through
        // drop.
        while (this.samples.size() > MAX_SAMPLES) {
            drop(this.samples.removeFirst());
        }
        prune(now);
        this.lastScoreAt = 0L;
    }

    public void prune(final long now) {
        // Window minutes in milliseconds; the default 45 gives 2,700,000. Samples exactly at the
        // limit are kept and only older ones are removed.
        final long window = this.config.integer("xray.analytics.window-minutes", 45) * 60_000L;
        while (!this.samples.isEmpty() && now - this.samples.peekFirst().time() > window) {
            drop(this.samples.removeFirst());
        }
    }

    public boolean enoughSamples() {
        // Minimum sample count, default 180. Nothing in this class checks it; callers ask for it.
        return this.samples.size() >= this.config.integer("xray.analytics.min-samples", 180);
    }

    // ------------------------------------------------------------------ metrics

    @Override
    public int totalBlocks() { return this.samples.size(); }

    @Override
    public int totalOres() { return this.oreCount; }

    @Override
    public Map<Material, Integer> ores() { return Map.copyOf(this.ores); }

    @Override
    public double oreRatio() {
        // For example, 18 ores among 600 samples gives 0.03; an empty queue gives 0 instead of
        // dividing by zero.
        return this.samples.isEmpty() ? 0D : (double) this.oreCount / this.samples.size();
    }

    /** Fraction of consecutive nearby breaks that run in a straight, level horizontal line. */
    @Override
    public double tunnelRatio() {
        // Takes a snapshot array so each sample can be read together with its two predecessors by
        // index.
        final Sample[] running = this.samples.toArray(new Sample[0]);
        if (running.length < 3) {
            return 0D;
        }
        int collinear = 0;
        int considered = 0;
        for (int index = 2; index < running.length; index++) {
            final Sample first = running[index - 2];
            final Sample second = running[index - 1];
            final Sample third = running[index];
            // Only runs of three breaks where each step stays within two blocks on every axis are
            // counted; scattered breaks are skipped.
            if (!adjacent(first, second) || !adjacent(second, third)) {
                continue;
            }
            considered++;
            // Middle sample's x/z measured against the first and third samples; a value under 0.35
            // with at most one block of height change counts as a straight, level tunnel step.
            final double deviation = Mth.lineDeviation(first.x(), first.z(), third.x(), third.z(), second.x(), second.z());
            if (deviation < 0.35D && Math.abs(third.y() - first.y()) <= 1) {
                collinear++;
            }
        }
        // For example, 80 straight triples out of 100 counted gives 0.8; no counted triples gives
        // 0.
        return considered == 0 ? 0D : (double) collinear / considered;
    }

    /**
     * Fraction of ore finds (an ore directly after a non-ore) whose preceding
     * path made a horizontal or vertical turn.
     */
    @Override
    public double beelineRatio() {
        final Sample[] running = this.samples.toArray(new Sample[0]);
        // Needs three prior samples for the path check and at least one ore in the window.
        if (running.length < 4 || this.oreCount == 0) {
            return 0D;
        }
        int turns = 0;
        int considered = 0;
        for (int index = 3; index < running.length; index++) {
            // Only the first ore after a non-ore counts, so a run of vein blocks is a single find.
            if (!running[index].ore() || running[index - 1].ore()) {
                continue;
            }
            considered++;
            // The three breaks before the find are tested: the middle one is checked against the
            // line from the first to the third.
            final double deviation = Mth.lineDeviation(
                running[index - 3].x(), running[index - 3].z(),
                running[index - 1].x(), running[index - 1].z(),
                running[index - 2].x(), running[index - 2].z());
            // A height change of two or more across those three breaks counts as a turn even if
            // the x/z path is straight.
            final boolean verticalTurn = Math.abs(running[index - 1].y() - running[index - 3].y()) >= 2;
            if (deviation > 0.6D || verticalTurn) {
                turns++;
            }
        }
        return considered == 0 ? 0D : (double) turns / considered;
    }

    @Override
    public double deepRatio() {
        return this.samples.isEmpty() ? 0D : (double) this.deepCount / this.samples.size();
    }

    @Override
    public double score() {
        final long now = System.currentTimeMillis();
        // Returns the cached value within two seconds of the last computation unless record has
        // reset the timestamp.
        if (now - this.lastScoreAt < 2_000L) {
            return this.cachedScore;
        }
        // Prunes first so the score reflects samples ageing out even when no new blocks are
        // broken.
        prune(now);
        this.lastScoreAt = now;
        this.cachedScore = computeScore();
        return this.cachedScore;
    }

    @Override
    public long firstSample() { return this.samples.isEmpty() ? 0L : this.samples.peekFirst().time(); }

    @Override
    public long lastSample() { return this.samples.isEmpty() ? 0L : this.samples.peekLast().time(); }

    @Override
    public void reset() {
        this.samples.clear();
        this.ores.clear();
        this.oreCount = 0;
        this.deepCount = 0;
        this.cachedScore = 0D;
        this.lastScoreAt = 0L;
    }

    // ----------------------------------------------------------------- scoring

    private double computeScore() {
        if (this.samples.isEmpty()) {
            return 0D;
        }
        final double weightRatio = this.config.number("xray.analytics.weights.ore-ratio", 40D);
        final double weightTunnel = this.config.number("xray.analytics.weights.tunnel", 25D);
        final double weightBeeline = this.config.number("xray.analytics.weights.beeline", 20D);
        final double weightDepth = this.config.number("xray.analytics.weights.depth", 15D);
        // Dividing by the weight total makes the weights relative. A total of zero or less returns
        // 0 rather than dividing by it.
        final double total = weightRatio + weightTunnel + weightBeeline + weightDepth;
        if (total <= 0D) {
            return 0D;
        }
        // With the default weights (sum 100): excess 0.5, tunnel 0.8, beeline 0.2 and deep 0.3
        // give 20 + 20 + 4 + 4.5 = 48.5.
        final double raw = weightRatio * excessFactor()
            + weightTunnel * tunnelRatio()
            + weightBeeline * beelineRatio()
            + weightDepth * deepRatio();
        return Mth.clamp(raw / total * 100D, 0D, 100D);
    }

    /** How strongly any ore exceeds its natural expected ratio. */
    private double excessFactor() {
        // Takes the single worst ore, not an average across ores.
        double worst = 0D;
        for (final Map.Entry<Material, Integer> entry : this.ores.entrySet()) {
            final double expected = this.config.expectedOreRatio(entry.getKey());
            // Ores without a positive expected ratio are skipped, which also avoids dividing by
            // zero.
            if (expected <= 0D) {
                continue;
            }
            final double actual = (double) entry.getValue() / this.samples.size();
            // At or below the expected share gives 0, and five times the expected share or more
            // gives 1. Expected 0.01 with actual 0.03 gives (3 - 1) / 4 = 0.5.
            worst = Math.max(worst, Mth.clamp((actual / expected - 1D) / 4D, 0D, 1D));
        }
        return worst;
    }

    /**
     * Exact inverse of the counting in record.
     */
    private void drop(final Sample sample) {
        if (sample.ore()) {
            this.oreCount--;
            this.ores.merge(sample.material(), -1, Integer::sum);
            // Drops zero entries so the map never holds materials with no samples.
            this.ores.values().removeIf(value -> value <= 0);
        }
        if (sample.deep()) {
            this.deepCount--;
        }
    }

    private boolean adjacent(final Sample left, final Sample right) {
        // Within two blocks on each axis independently.
        return Math.abs(left.x() - right.x()) <= 2
            && Math.abs(left.y() - right.y()) <= 2
            && Math.abs(left.z() - right.z()) <= 2;
    }

    private boolean isOre(final Material material) {
        // Materials marked hidden in the config count as ore first; otherwise names ending in _ORE
        // or ANCIENT_DEBRIS do.
        if (this.config.hidden(material)) {
            return true;
        }
        final String name = material.name();
        return name.endsWith("_ORE") || name.equals("ANCIENT_DEBRIS");
    }
}
