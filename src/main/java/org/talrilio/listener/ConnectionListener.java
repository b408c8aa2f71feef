/*
 * Manages the life of a SentinelPlayer and opens timed exemptions whenever the server, rather than
 * the player, moves or hurts them. Logins are screened by the bot guard on the pre-login thread.
 * On join the profile is registered first, then exempted, passed to the bot guard and the checks,
 * and hidden from xray 40 ticks later. On quit the checks and bot guard are notified while the
 * profile still exists, then xray, violation and menu state are cleared, and the profile is
 * removed last. Every exemption length comes from sentinel.exempt().duration for its type.
 */
package org.talrilio.listener;

import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.talrilio.Sentinel;
import org.talrilio.api.exempt.ExemptType;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Text;

/** Lifecycle of a {@link SentinelPlayer} plus the named exempt windows. */
public final class ConnectionListener implements Listener {

    private final Sentinel sentinel;

    public ConnectionListener(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // An empty Optional lets the login through. A present reason is parsed with Text.parse and
        // becomes the kick message.
        Optional<String> screened = sentinel.botGuard().screen(event.getName(), event.getAddress());
        screened.ifPresent(reason -> event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, Text.parse(reason)));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        // The profile must exist before the exemption and the dispatches below, since they all act
        // on it.
        SentinelPlayer player = sentinel.players().add(event.getPlayer());

        // A join is not player input; exempt the player for the configured window.
        player.exempt(ExemptType.JOIN, sentinel.exempt().duration(ExemptType.JOIN));

        sentinel.botGuard().onJoin(player);
        sentinel.checkManager().dispatchJoin(player);

        // Hide blocks from the xray engine's view once the player has settled in.
        Bukkit.getScheduler().runTaskLater(sentinel.plugin(), () -> {
            // The task runs 40 ticks after the join, by which time the player may have left; in
            // that case the hiding is skipped.
            if (event.getPlayer().isOnline()) {
                sentinel.xrayEngine().hideAll(event.getPlayer());
            }
        }, 40L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        Player bukkit = event.getPlayer();
        // Uses find so that a missing profile only skips the dispatches; the cleanup below runs by
        // UUID either way.
        sentinel.players().find(bukkit.getUniqueId()).ifPresent(player -> {
            sentinel.checkManager().dispatchQuit(player);
            sentinel.botGuard().onQuit(player);
        });
        // Drop the per-player view and enforcement state before the profile.
        sentinel.xrayEngine().forget(bukkit.getUniqueId());
        sentinel.violationService().forget(bukkit.getUniqueId());
        sentinel.menus().close(bukkit);
        // Removed last so the steps above can still look the profile up.
        sentinel.players().remove(bukkit.getUniqueId());
    }

    /**
     * A cancelled teleport or velocity change never moves the player, so only applied ones open an
     * exemption.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(final PlayerTeleportEvent event) {
        exempt(event.getPlayer(), ExemptType.TELEPORT);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(final PlayerRespawnEvent event) {
        exempt(event.getPlayer(), ExemptType.RESPAWN);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(final PlayerVelocityEvent event) {
        exempt(event.getPlayer(), ExemptType.VELOCITY);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        exempt(event.getPlayer(), ExemptType.WORLD_CHANGE);
    }

    /**
     * Covers every damage cause to a player, not only hits from entities.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(final EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            exempt(player, ExemptType.DAMAGE);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onVehicleExit(final VehicleExitEvent event) {
        if (event.getExited() instanceof Player player) {
            exempt(player, ExemptType.VEHICLE);
        }
    }

    /**
     * Does nothing when the player has no registered profile.
     */
    private void exempt(final Player bukkit, final ExemptType type) {
        sentinel.players().find(bukkit.getUniqueId()).ifPresent(player ->
                player.exempt(type, sentinel.exempt().duration(type)));
    }
}
