/*
 * Turns each hit a player deals to an entity into an AttackContext and hands it to the check
 * manager, then records the target on the player. The context carries the distance from the
 * attacker's eyes to the target's bounding box and the angle from Mth.lookAngle toward the
 * target's mid-body. Arm swings are handled separately: each one is counted as a click and then
 * dispatched to the checks.
 */
package org.talrilio.listener;

import io.papermc.paper.event.player.PlayerArmSwingEvent;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.talrilio.Sentinel;
import org.talrilio.api.check.context.AttackContext;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Mth;

/** Builds the {@link AttackContext} and records arm swings. */
public final class CombatListener implements Listener {

    private final Sentinel sentinel;

    public CombatListener(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(final EntityDamageByEntityEvent event) {
        // Only direct hits by a player count. For a projectile the damager is the projectile
        // itself, so arrows and the like return here.
        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }
        Entity target = event.getEntity();
        SentinelPlayer player = sentinel.players().get(attacker);

        Location eye = attacker.getEyeLocation();

        // Distance is measured to the target's bounding box, and the angle toward
        // the middle of its body rather than its feet.
        double distance = Mth.boxDistance(eye, target.getBoundingBox());

        // Example: a target 1.8 blocks tall standing at y 64 gives an aim point at y 64.9.
        Location targetPoint = target.getLocation().add(0.0, target.getHeight() / 2.0, 0.0);
        double lookAngle = Mth.lookAngle(eye, targetPoint);

        AttackContext context = new AttackContext(player, target, distance, lookAngle, event);
        sentinel.checkManager().dispatchAttack(context);

        // Recorded only after the checks have run, so any attack history they read does not yet
        // include this target.
        player.recordAttack(target.getUniqueId());
    }

    /**
     * Because of ignoreCancelled, swings that an earlier handler cancelled are neither counted as
     * clicks nor dispatched.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmSwing(final PlayerArmSwingEvent event) {
        SentinelPlayer player = sentinel.players().get(event.getPlayer());
        player.recordClick();
        sentinel.checkManager().dispatchSwing(player);
    }
}
