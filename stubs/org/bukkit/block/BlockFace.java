// Stand-in for the Paper server's block faces.
package org.bukkit.block;

/**
 * Only DOWN here; Bukkit also has UP and the side faces.
 */
public enum BlockFace {
    DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(final int modX, final int modY, final int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
