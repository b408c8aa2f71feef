/*
 * Records flags against player profiles and runs each accepted violation through a fixed pipeline:
 * in-memory history, staff alerts, the file log, then punishment evaluation. Per-check counters
 * live on SentinelPlayer profiles. This class keeps a global history of the last 200 violations
 * and up to 30 per player, each deque guarded by locking on itself. attach() must supply the check
 * registry before add() can resolve registered checks and before decay() does anything. Each
 * decay() call drains counters that have been quiet for at least a second.
 */
package org.talrilio.violation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.CheckRegistry;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.api.event.SentinelFlagEvent;
import org.talrilio.api.violation.Violation;
import org.talrilio.api.violation.ViolationService;
import org.talrilio.config.SentinelConfig;
import org.talrilio.player.PlayerManager;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.punish.Punishments;
import org.talrilio.util.TickMonitor;

/**
 * Engine implementation of {@link ViolationService}: records flags, runs the
 * escalation pipeline and keeps a recent violation history.
 */
public final class Violations implements ViolationService {

    private static final int HISTORY_SIZE = 200;

    private final SentinelConfig config;
    private final PlayerManager players;
    private final AlertService alerts;
    private final ViolationLogger log;
    private final Punishments punishments;
    private final TickMonitor ticks;
    private final Deque<Violation> history = new ArrayDeque<>();
    private final Map<UUID, Deque<Violation>> perPlayer = new ConcurrentHashMap<>();
    /**
     * Null until attach() is called; add() and decay() both check for that.
     */
    private CheckRegistry registry;

    public Violations(final SentinelConfig config, final PlayerManager players,
                      final AlertService alerts, final ViolationLogger log,
                      final Punishments punishments, final TickMonitor ticks) {
        this.config = config;
        this.players = players;
        this.alerts = alerts;
        this.log = log;
        this.punishments = punishments;
        this.ticks = ticks;
    }

    public void attach(final CheckRegistry registry) {
        this.registry = registry;
    }

    public void flag(final Check check, final PlayerProfile profile,
                     final double amount, final String details) {
        // Profiles of any other implementation and offline players are ignored, so nothing is
        // counted or recorded for them.
        if (!(profile instanceof SentinelPlayer player) || !profile.player().isOnline()) {
            return;
        }

        // The check's maxViolations setting goes along with the amount, and the returned total is
        // what the violation carries and what punishments see.
        double total = player.addViolation(check.name(), amount,
                check.settings().maxViolations());
        Violation violation = new Violation(profile.uuid(), profile.name(), check.name(),
                check.category().id(), amount, total, details == null ? "" : details,
                System.currentTimeMillis(), profile.ping(), ticks.tps());

        SentinelFlagEvent event = new SentinelFlagEvent(profile, check, violation);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            // A cancelled event rolls the counter back by the amount just added and stops before
            // history, alerts, log and punishments.
            player.setViolation(check.name(), total - amount);
            return;
        }

        // The violation is in history before alerts go out and before punishments evaluate it, so
        // recent() already includes it at those points.
        remember(violation);
        alerts.send(violation);
        log.append(violation);
        punishments.evaluate(player, violation);
    }

    public void reward(final Check check, final PlayerProfile profile, final double amount) {
        if (profile instanceof SentinelPlayer player) {
            // Lowers the counter but floors it at zero, so rewarding 3 from 2 leaves 0.
            player.setViolation(check.name(),
                    Math.max(0, player.violations(check.name()) - amount));
        }
    }

    @Override
    public double violations(final PlayerProfile profile, final String check) {
        return profile.violations(check);
    }

    @Override
    public double total(final PlayerProfile profile) {
        return profile.totalViolations();
    }

    @Override
    public Map<String, Double> snapshot(final PlayerProfile profile) {
        return profile.violationSnapshot();
    }

    @Override
    public void add(final PlayerProfile profile, final String check,
                    final double amount, final String details) {
        // Without an attached registry, every name takes the fallback path below.
        Check resolved = registry == null ? null : registry.find(check).orElse(null);
        if (resolved != null) {
            flag(resolved, profile, amount, details);
            return;
        }
        // Fall back to a custom-category violation for checks that are not registered.
        if (profile instanceof SentinelPlayer player) {
            // Unregistered names use a fixed 120 in place of a check's maxViolations, fire no
            // SentinelFlagEvent and skip the online test, but otherwise follow the same four steps
            // as flag().
            double total = player.addViolation(check, amount, 120);
            Violation violation = new Violation(profile.uuid(), profile.name(), check,
                    CheckCategory.CUSTOM.id(), amount, total,
                    details == null ? "" : details, System.currentTimeMillis(),
                    profile.ping(), ticks.tps());
            remember(violation);
            alerts.send(violation);
            log.append(violation);
            punishments.evaluate(player, violation);
        }
    }

    @Override
    public void subtract(final PlayerProfile profile, final String check, final double amount) {
        if (profile instanceof SentinelPlayer player) {
            player.setViolation(check,
                    Math.max(0, player.violations(check) - amount));
        }
    }

    @Override
    public void clear(final PlayerProfile profile) {
        if (profile instanceof SentinelPlayer player) {
            player.clearViolations();
        }
        // Only the per-player history is dropped; entries already in the global history stay.
        perPlayer.remove(profile.uuid());
    }

    @Override
    public void clear(final PlayerProfile profile, final String check) {
        if (profile instanceof SentinelPlayer player) {
            // Resets one counter and leaves that player's recent history as it is.
            player.setViolation(check, 0);
        }
    }

    @Override
    public List<Violation> recent(final PlayerProfile profile) {
        Deque<Violation> entries = perPlayer.get(profile.uuid());
        if (entries == null) {
            return List.of();
        }
        synchronized (entries) {
            // Returns a copy made under the deque's lock, so callers can iterate while flags keep
            // arriving.
            return new ArrayList<>(entries);
        }
    }

    @Override
    public List<Violation> recent() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    @Override
    public void alert(final Violation violation) {
        alerts.send(violation);
    }

    /** Drain violations that have not been flagged recently. */
    public void decay() {
        if (registry == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (SentinelPlayer player : players.all()) {
            for (Map.Entry<String, Double> entry : player.violationSnapshot().entrySet()) {
                Check check = registry.find(entry.getKey()).orElse(null);
                // Counter names with no registered check read the config key
                // checks.<name>.decay-per-second, defaulting to 1.0.
                double perSecond = check == null
                        ? config.number("checks." + entry.getKey() + ".decay-per-second", 1.0)
                        : check.settings().decayPerSecond();
                if (perSecond <= 0) {
                    continue;
                }
                // Counters touched within the last 1000 ms are skipped, so a player who keeps
                // flagging does not decay.
                if (now - player.violationTouched(entry.getKey()) < 1000) {
                    continue;
                }
                // The full rate is subtracted once per call whatever time has passed, so the real
                // drain per second depends on how often decay() is called.
                player.setViolation(entry.getKey(), entry.getValue() - perSecond);
            }
        }
    }

    public void forget(final UUID uuid) {
        // Only the per-player history is removed; counters on the profile stay as they are.
        perPlayer.remove(uuid);
    }

    private void remember(final Violation violation) {
        synchronized (history) {
            history.addLast(violation);
            while (history.size() > HISTORY_SIZE) {
                history.removeFirst();
            }
        }
        Deque<Violation> entries = perPlayer
                .computeIfAbsent(violation.player(), id -> new ArrayDeque<>());
        synchronized (entries) {
            entries.addLast(violation);
            // Keeps the newest 30 per player, dropping the oldest first, the same way the global
            // history above keeps 200.
            while (entries.size() > 30) {
                entries.removeFirst();
            }
        }
    }
}
