// Stand-in for a Paper block: one position of the stand-in world, read live.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * A class here, where Bukkit's Block is an interface.
 */
public final class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(final World world, final int x, final int y, final int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public BlockData getBlockData() {
        return getType().createBlockData();
    }

    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Block getRelative(final BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(final int dx, final int dy, final int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    /** Share of the block broken per tick: 1 / (hardness x 30); 0 for unbreakable blocks. */
    public float getBreakSpeed(final Player player) {
        // Ignores the player, so tools, effects and being in water or in the air don't change the
        // speed, unlike Paper.
        float hardness = getType().getHardness();
        if (hardness < 0F) {
            return 0F;
        }
        return hardness == 0F ? 1F : 1F / (hardness * 30F);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Block block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, z);
    }
}
