// Stand-in for a Paper chunk snapshot: block types copied from a chunk at one moment.
package org.bukkit;

public final class ChunkSnapshot {

    private final int minHeight;
    private final Material[] types;

    ChunkSnapshot(final int minHeight, final Material[] types) {
        this.minHeight = minHeight;
        this.types = types;
    }

    /** Local x and z (0 to 15), world y. */
    public Material getBlockType(final int x, final int y, final int z) {
        return types[((y - minHeight) * 16 + x) * 16 + z];
    }

    /** Whether the 16-block section, counted from the bottom of the world, holds only air. */
    public boolean isSectionEmpty(final int section) {
        for (int index = section * 4096; index < (section + 1) * 4096; index++) {
            if (types[index] != Material.AIR) {
                return false;
            }
        }
        return true;
    }
}
