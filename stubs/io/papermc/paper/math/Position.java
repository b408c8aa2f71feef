// Stand-in for the Paper position type: here only block positions, usable as map keys.
package io.papermc.paper.math;

public record Position(int blockX, int blockY, int blockZ) {

    public static Position block(final int x, final int y, final int z) {
        return new Position(x, y, z);
    }
}
