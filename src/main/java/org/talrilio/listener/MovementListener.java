package org.talrilio.listener;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.talrilio.Sentinel;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.player.SentinelPlayer;
import org.talrilio.util.Mth;

/** Builds a {@link MoveContext} per move and feeds it to the player and the checks. */
public final class MovementListener implements Listener {

    private final Sentinel sentinel;

    public MovementListener(final Sentinel sentinel) {
        this.sentinel = sentinel;
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(final PlayerMoveEvent event) {
        SentinelPlayer player = sentinel.players().get(event.getPlayer());
        Location from = event.getFrom();
        Location to = event.getTo();

        // A frozen player may turn their head but may not change position.
        if (sentinel.botGuard().captcha().frozen(event.getPlayer())
                && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ())) {
            event.setCancelled(true);
            sentinel.botGuard().captcha().sendFrozenHint(event.getPlayer());
            return;
        }

        // Rotation, measured against the last recorded yaw and pitch.
        float yawDelta = Mth.yawDelta(player.lastYaw(), to.getYaw());
        // Measured against the stored pitch, not the event's from, e.g. stored 10 and new -5 give
        // 15.
        float pitchDelta = Math.abs(to.getPitch() - player.lastPitch());

        if (yawDelta != 0f || pitchDelta != 0f) {
            // The rotation is stored before dispatch, unlike the movement below. The checks
            // receive the deltas as arguments.
            player.updateRotation(to.getYaw(), to.getPitch());
            sentinel.checkManager().dispatchRotate(player, yawDelta, pitchDelta);
        }
        // Every packet, turned or not: the bot guard counts the moves that come without rotation.
        sentinel.botGuard().onRotate(player, yawDelta, pitchDelta);

        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return; // Rotation-only; nothing for movement checks to read.
        }

        boolean onGround = event.getPlayer().isOnGround();

        // The new ground state travels with the stored previous one, so a check can tell landing
        // from take-off.
        MoveContext context = new MoveContext(player, from, to, event, onGround, player.lastOnGround());

        sentinel.checkManager().dispatchMove(context);
        sentinel.botGuard().onMove(player, to, context.horizontal());

        // Updated last, so the checks above read the previous baseline.
        player.updateMovement(to, context.horizontal(), context.vertical(), onGround);
    }
}
