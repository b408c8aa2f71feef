/*
 * Maps player UUIDs to profiles in a concurrent map. add builds a profile with its initial alert
 * setting and stores it. get returns the stored profile or creates one, and lookups by UUID or by
 * name return Optionals.
 */
package org.talrilio.player;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.talrilio.config.SentinelConfig;

/** Thread-safe registry of all profiles. */
public final class PlayerManager {
    private final Map<UUID, SentinelPlayer> players = new ConcurrentHashMap<>();
    private final SentinelConfig config;

    public PlayerManager(final SentinelConfig config) {
        this.config = config;
    }

    public SentinelPlayer add(final Player player) {
        final SentinelPlayer profile = new SentinelPlayer(player, this.config);
        // Alerts start on only when the config flag (default true) is set and the player holds the
        // alerts permission.
        final boolean alerts = this.config.flag("alerts.enabled-by-default", true)
            && player.hasPermission("sentinel.alerts");
        profile.alertsEnabled(alerts);
        // Overwrites any profile already stored for the same UUID.
        this.players.put(player.getUniqueId(), profile);
        return profile;
    }

    public SentinelPlayer remove(final UUID uuid) {
        // Returns the removed profile, or null if none was stored.
        return this.players.remove(uuid);
    }

    public synchronized SentinelPlayer get(final Player player) {
        final SentinelPlayer existing = this.players.get(player.getUniqueId());
        // Creates and registers a profile on demand when none exists; synchronized, so two threads
        // asking at once share one profile.
        return existing == null ? add(player) : existing;
    }

    public Optional<SentinelPlayer> find(final UUID uuid) {
        return Optional.ofNullable(this.players.get(uuid));
    }

    public Optional<SentinelPlayer> find(final String name) {
        // Linear case-insensitive scan; if two names match, whichever the map yields first wins.
        for (final SentinelPlayer profile : this.players.values()) {
            if (profile.name().equalsIgnoreCase(name)) {
                return Optional.of(profile);
            }
        }
        return Optional.empty();
    }

    public Collection<SentinelPlayer> all() {
        // A read-only live view, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(this.players.values());
    }

    public void clear() {
        this.players.clear();
    }
}
