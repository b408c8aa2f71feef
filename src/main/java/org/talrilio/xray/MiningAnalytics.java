/*
 * Scores each player's mining and, once their mining state has enough samples and the score
 * reaches the configured threshold, keeps a suspect snapshot and may raise an alert. record is the
 * entry point: it feeds the block to the player's mining state, then checks sample count,
 * threshold and a per-player cooldown before firing a cancellable SentinelXrayEvent and
 * broadcasting. Both maps are keyed by player UUID, and clear and reset always empty them
 * together.
 */
package org.talrilio.xray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.talrilio.api.event.SentinelXrayEvent;
import org.talrilio.api.xray.XraySuspect;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;
import org.talrilio.violation.AlertService;

/** Maintains sample-aware mining suspicion profiles. */
public final class MiningAnalytics {
    private final SentinelConfig config;
    private final AlertService alerts;
    /**
     * Holds the latest snapshot per player. It is overwritten on every above-threshold record,
     * even while alerts are on cooldown.
     */
    private final Map<UUID, XraySuspect> suspects = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds when an event was last fired for each player.
     */
    private final Map<UUID, Long> lastAlert = new ConcurrentHashMap<>();

    /** @param config live configuration. @param alerts broadcast service. */
    public MiningAnalytics(final SentinelConfig config, final AlertService alerts) {
        this.config = config;
        this.alerts = alerts;
    }

    /** @return whether analytics are enabled. */
    public boolean enabled() {
        return config.flag("xray.analytics.enabled", true);
    }

    /** Records a block and may raise a suspicion alert. */
    public void record(final SentinelPlayer player, final Block block) {
        if (!enabled() || player.player().hasPermission("sentinel.bypass.xray")) {
            return;
        }
        // The block is recorded before the sample check, so samples build up even while no alert
        // is possible.
        player.miningState().record(block);
        if (!player.miningState().enoughSamples()) {
            return;
        }
        double score = player.miningState().score();
        double threshold = config.number("xray.analytics.suspect-score", 55.0D);
        if (score < threshold) {
            return;
        }
        XraySuspect suspect = new XraySuspect(
            player.uuid(),
            player.name(),
            score,
            player.miningState().totalBlocks(),
            player.miningState().totalOres(),
            System.currentTimeMillis()
        );
        // Stored before the cooldown check, so suspects() shows the newest score even when no
        // alert follows.
        suspects.put(player.uuid(), suspect);
        // Minutes become milliseconds, so the default of 10 gives 600,000 ms.
        long cooldown = config.integer("xray.analytics.alert-cooldown-minutes", 10) * 60_000L;
        Long previous = lastAlert.get(player.uuid());
        if (previous != null && System.currentTimeMillis() - previous < cooldown) {
            return;
        }
        // The stamp is taken before the event fires, so a cancelled event still starts the
        // cooldown.
        lastAlert.put(player.uuid(), System.currentTimeMillis());
        SentinelXrayEvent event = new SentinelXrayEvent(player, suspect);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // The score is passed through Text.round with one decimal place.
        alerts.broadcast("alert-xray", "player", player.name(), "score", Text.round(score, 1));
    }

    /** @return all current suspects ordered by score. */
    public List<XraySuspect> suspects() {
        List<XraySuspect> result = new ArrayList<>(suspects.values());
        // Highest score first.
        result.sort(Comparator.comparingDouble(XraySuspect::score).reversed());
        return result;
    }

    /** Clears one player's suspect state. */
    public void clear(final UUID uuid) {
        suspects.remove(uuid);
        lastAlert.remove(uuid);
    }

    /** Clears all suspects. */
    public void reset() {
        suspects.clear();
        lastAlert.clear();
    }
}
