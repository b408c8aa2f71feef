// Stand-in for Paper block data: here only the block's material.
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public record BlockData(Material getMaterial) {

    @Override
    public String toString() {
        return getMaterial.name().toLowerCase(Locale.ROOT);
    }
}
