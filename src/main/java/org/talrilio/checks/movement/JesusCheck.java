/*
 * Detects walking on liquid by checking moves where the feet are in air above a liquid block.
 * Exempt players, swimmers, riders and riptiding players reset the buffer. Moves that are slow,
 * sinking, or have solid support near below lower it. Moves across the surface raise it, and a
 * flag fires once the buffer passes its limit.
 */
package org.talrilio.checks.movement;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.talrilio.api.check.Check;
import org.talrilio.api.check.CheckCategory;
import org.talrilio.api.check.context.MoveContext;
import org.talrilio.exempt.Exemptions;
import org.talrilio.util.Blocks;
import org.talrilio.util.Text;

/** Flags walking on a liquid surface. */
public final class JesusCheck extends Check {

    private final Exemptions exemptions;

    public JesusCheck(final Exemptions exemptions) {
        super("jesus", CheckCategory.MOVEMENT, "Walking on top of a liquid surface");
        this.exemptions = exemptions;
    }

    @Override
    public void onMove(final MoveContext context) {
        if (exemptions.movementExempt(context.profile())) {
            resetBuffer(context.profile());
            return;
        }
        final Player player = context.profile().player();
        // Swimming, riding and riptiding are exempt.
        if (player.isSwimming() || player.isInsideVehicle() || player.isRiptiding()) {
            resetBuffer(context.profile());
            return;
        }

        // The block at the feet and the one under it decide whether the player stands on a liquid
        // surface.
        final Block feet = context.to().getBlock();
        final Block below = Blocks.below(context.to());

        // Only moves with the feet in air are checked.
        if (feet.getType() != Material.AIR && feet.getType() != Material.CAVE_AIR) {
            resetBuffer(context.profile());
            return;
        }
        // No liquid underneath, or solid support reported within 1.6 below, means the player is
        // not standing on open liquid.
        if (!Blocks.liquid(below) || Blocks.solidBelow(context.to(), 1.6)) {
            buffer(context.profile(), -1.0, 6.0);
            return;
        }

        // Slow or sinking moves do not count; only movement across the surface does.
        if (context.horizontal() < 0.08 || context.vertical() < -0.03) {
            buffer(context.profile(), -1.0, 6.0);
            return;
        }

        final int limit = settings().getInt("buffer", 3);
        // With the default limit of 3, the returned level must pass 3 before flagging; the buffer
        // is reset after each flag.
        if (buffer(context.profile(), 1.0, limit + 1.0) > limit) {
            flag(context.profile(), 1.0, "walked on " + below.getType() + " with dy " + Text.round(context.vertical(), 3));
            resetBuffer(context.profile());
        }
    }

}
