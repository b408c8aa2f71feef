/*
 * Carries one block interaction (damage, break or place) to the matching Check hook, with the
 * player's profile, the block and the Cancellable event.
 */
package org.talrilio.api.check.context;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.talrilio.api.data.PlayerProfile;

public final class BlockContext {

    private final PlayerProfile profile;
    private final Block block;
    private final Action action;
    private final Cancellable event;

    public BlockContext(PlayerProfile profile, Block block, Action action, Cancellable event) {
        this.profile = profile;
        this.block = block;
        this.action = action;
        this.event = event;
    }

    public PlayerProfile profile() {
        return profile;
    }

    public Block block() {
        return block;
    }

    public Action action() {
        return action;
    }

    public double distance() {
        // Measures from the player's current eye position to the block centre, offset by 0.5 on
        // each axis. Eyes at (0, 1.62, 0) and a block at (0, 0, 0) give sqrt(0.25 + 1.2544 +
        // 0.25), about 1.32.
        return profile.player().getEyeLocation().distance(block.getLocation().add(0.5, 0.5, 0.5));
    }

    public void cancel() {
        event.setCancelled(true);
    }

    public boolean cancelled() {
        return event.isCancelled();
    }

    public enum Action {
        DAMAGE,
        BREAK,
        PLACE
    }
}
