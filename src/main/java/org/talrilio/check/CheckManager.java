/*
 * Holds the registered checks keyed by lowercased name, records which plugin registered each one,
 * and passes every game event to the enabled checks in name order. Registration and removal update
 * both maps and rebuild a sorted immutable list while holding the lock on the working list.
 * Dispatch and the query methods read that volatile list without taking any lock. The manager is
 * also the Check.Bridge handed to checks through bind, forwarding flags and rewards to Violations
 * and settings lookups to SentinelConfig. A RuntimeException from onRegister, onUnregister or any
 * event callback is logged rather than propagated.
 */
package org.talrilio.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.CheckRegistry;
import org.talrilio.api.check.CheckSettings;
import org.talrilio.api.check.context.AttackContext;
import org.talrilio.api.check.context.BlockContext;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.api.data.PlayerProfile;
import org.talrilio.config.SentinelConfig;
import org.talrilio.violation.Violations;

public final class CheckManager implements CheckRegistry, Check.Bridge {

    /**
     * Keys are always the lowercased name, and every lookup lowercases too, so "Reach" and "reach"
     * name the same check.
     */
    private final Map<String, Check> checks = new ConcurrentHashMap<>();
    /**
     * Uses the same lowercased keys as checks and is updated alongside it on every registration
     * and removal.
     */
    private final Map<String, Plugin> owners = new ConcurrentHashMap<>();
    // dispatch iterates one immutable snapshot instead of the map, which keeps per-check ordering
    // stable and lets registration change without synchronising every event
    private final List<Check> ordered = new ArrayList<>();
    /**
     * Volatile, so event threads see a newly published list without locking; it is replaced on
     * each change, never mutated.
     */
    private volatile List<Check> snapshot = List.of();

    private final SentinelConfig config;
    private final Violations violations;
    private final Logger logger;

    public CheckManager(final SentinelConfig config, final Violations violations,
                        final Logger logger) {
        this.config = config;
        this.violations = violations;
        this.logger = logger;
    }

    @Override
    public void register(final Plugin owner, final Check check) {
        // Because of the lowercasing, registering "Reach" after "reach" is rejected as a duplicate
        // before anything is bound or stored.
        String key = check.name().toLowerCase(Locale.ROOT);
        if (checks.containsKey(key)) {
            throw new IllegalArgumentException("check " + key + " is already registered");
        }
        // Only a check that reports itself unbound gets this manager bound as its bridge.
        if (!check.bound()) {
            check.bind(this);
        }
        checks.put(key, check);
        owners.put(key, owner);
        // The sort compares the original names with case-sensitive String.compareTo, not the
        // lowercased keys, so "Reach" sorts before "aim". Copying the list afterwards means
        // dispatch never sees it half-updated.
        synchronized (ordered) {
            ordered.add(check);
            ordered.sort((first, second) -> first.name().compareTo(second.name()));
            snapshot = List.copyOf(ordered);
        }
        // onRegister runs after the check is already stored and visible to dispatch, so a failure
        // here is only logged and the check stays registered.
        try {
            check.onRegister();
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "check " + key + " failed during registration", exception);
        }
    }

    @Override
    public boolean unregister(final String name) {
        // An unknown name returns false without touching owners, the snapshot or any callback.
        Check removed = checks.remove(name.toLowerCase(Locale.ROOT));
        if (removed == null) {
            return false;
        }
        owners.remove(name.toLowerCase(Locale.ROOT));
        synchronized (ordered) {
            ordered.remove(removed);
            snapshot = List.copyOf(ordered);
        }
        try {
            // The callback runs after the check has left the snapshot; a failure is logged and the
            // method still returns true.
            removed.onUnregister();
        } catch (RuntimeException exception) {
            logger.log(Level.WARNING, "check " + name + " failed during removal", exception);
        }
        return true;
    }

    @Override
    public void unregisterAll(final Plugin owner) {
        // Iterates over a copy because unregister removes entries from owners during the loop;
        // owners are matched with equals.
        for (Map.Entry<String, Plugin> entry : Map.copyOf(owners).entrySet()) {
            if (entry.getValue().equals(owner)) {
                unregister(entry.getKey());
            }
        }
    }

    @Override
    public Optional<Check> find(final String name) {
        return Optional.ofNullable(checks.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public List<Check> all() {
        // Returns the immutable snapshot itself, so callers cannot modify it and it does not
        // reflect later registrations.
        return snapshot;
    }

    @Override
    public Collection<Check> byCategory(final CheckCategory category) {
        // Builds a new mutable list on each call, filled in the snapshot's name order.
        List<Check> result = new ArrayList<>();
        for (Check check : all()) {
            if (check.category() == category) {
                result.add(check);
            }
        }
        return result;
    }

    @Override
    public Collection<Check> enabled() {
        List<Check> result = new ArrayList<>();
        for (Check check : all()) {
            if (check.enabled()) {
                result.add(check);
            }
        }
        return result;
    }

    @Override
    public Optional<Plugin> owner(final String name) {
        return Optional.ofNullable(owners.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public void flag(final Check check, final PlayerProfile profile, final double weight,
                     final String details) {
        violations.flag(check, profile, weight, details);
    }

    @Override
    public void reward(final Check check, final PlayerProfile profile, final double weight) {
        violations.reward(check, profile, weight);
    }

    @Override
    public CheckSettings settings(final Check check) {
        // The lookup uses the check's name as given, not the lowercased registry key.
        return config.check(check.name());
    }

    @Override
    public Logger logger() {
        return logger;
    }

    public void dispatchJoin(final PlayerProfile profile) {
        // Each dispatch method wraps the matching Check callback in a lambda and hands it to
        // dispatch, so all events share the same skip and error handling.
        dispatch(check -> check.onJoin(profile));
    }

    public void dispatchQuit(final PlayerProfile profile) {
        dispatch(check -> check.onQuit(profile));
    }

    public void dispatchMove(final MoveContext context) {
        dispatch(check -> check.onMove(context));
    }

    public void dispatchRotate(final PlayerProfile profile, final float yawDelta,
                               final float pitchDelta) {
        dispatch(check -> check.onRotate(profile, yawDelta, pitchDelta));
    }

    public void dispatchAttack(final AttackContext context) {
        dispatch(check -> check.onAttack(context));
    }

    public void dispatchSwing(final PlayerProfile profile) {
        dispatch(check -> check.onSwing(profile));
    }

    public void dispatchBlockDamage(final BlockContext context) {
        dispatch(check -> check.onBlockDamage(context));
    }

    public void dispatchBlockBreak(final BlockContext context) {
        dispatch(check -> check.onBlockBreak(context));
    }

    public void dispatchBlockPlace(final BlockContext context) {
        dispatch(check -> check.onBlockPlace(context));
    }

    public void dispatchInventoryClick(final PlayerProfile profile) {
        dispatch(check -> check.onInventoryClick(profile));
    }

    public void dispatchChat(final PlayerProfile profile, final String message) {
        dispatch(check -> check.onChat(profile, message));
    }

    public void dispatchCommand(final PlayerProfile profile, final String command) {
        dispatch(check -> check.onCommand(profile, command));
    }

    public void dispatchTick(final PlayerProfile profile) {
        dispatch(check -> check.onTick(profile));
    }

    private void dispatch(final Consumer<Check> action) {
        // The volatile field is read once, so a whole pass uses one list even if registration
        // changes while the loop runs.
        List<Check> current = snapshot;
        for (int index = 0; index < current.size(); index++) {
            Check check = current.get(index);
            // Disabled checks are skipped before their callback runs, so their state does not
            // advance.
            if (!check.enabled()) {
                continue;
            }
            try {
                action.accept(check);
            } catch (RuntimeException exception) {
                // a failing check must never take down event delivery for the others
                logger.log(Level.WARNING, "check " + check.name() + " threw an exception", exception);
            }
        }
    }
}
