// Stand-in for a Paper chunk: a 16 x 16 column of the stand-in world.
package org.bukkit;

public final class Chunk {

    private final World world;
    private final int x;
    private final int z;

    Chunk(final World world, final int x, final int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    /** A copy of the chunk's block types, readable off the main thread. */
    public ChunkSnapshot getChunkSnapshot(final boolean heightMap, final boolean biome, final boolean temperature) {
        // The three flags are ignored and only block types are copied, whereas Paper adds height
        // maps, biomes and temperatures when asked.
        int height = world.getMaxHeight() - world.getMinHeight();
        Material[] types = new Material[height * 256];
        for (int y = 0; y < height; y++) {
            for (int bx = 0; bx < 16; bx++) {
                for (int bz = 0; bz < 16; bz++) {
                    types[(y * 16 + bx) * 16 + bz] = world.getType((x << 4) + bx, y + world.getMinHeight(), (z << 4) + bz);
                }
            }
        }
        return new ChunkSnapshot(world.getMinHeight(), types);
    }

    @Override
    public String toString() {
        return "chunk " + x + " " + z;
    }
}
