/*
 * Sorts block materials into groups that matter for movement and answers questions about a
 * location's surroundings. Fixed enum sets back the per-material predicates. near() scans a cube
 * around a location's block, and the nearX helpers plug those predicates into it with set radii.
 * solidBelow() probes straight down in quarter-block steps, and nothing here holds state beyond
 * the constant sets.
 */
package org.talrilio.util;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** Classifies the blocks and liquids that shape movement decisions. */
public final class Blocks {

    private static final Set<Material> CLIMBABLE = EnumSet.of(
            Material.LADDER, Material.VINE, Material.SCAFFOLDING,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT,
            Material.CAVE_VINES, Material.CAVE_VINES_PLANT);

    private static final Set<Material> ICE = EnumSet.of(
            Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE,
            Material.FROSTED_ICE);

    private static final Set<Material> BOUNCY = EnumSet.of(
            Material.SLIME_BLOCK, Material.HONEY_BLOCK);

    /**
     * HONEY_BLOCK is also in BOUNCY, so a honey block answers true to both bouncy() and sticky().
     */
    private static final Set<Material> STICKY = EnumSet.of(
            Material.COBWEB, Material.POWDER_SNOW, Material.SWEET_BERRY_BUSH,
            Material.HONEY_BLOCK);

    private static final Set<Material> SOUL = EnumSet.of(
            Material.SOUL_SAND, Material.SOUL_SOIL);

    private Blocks() {}

    public static boolean liquid(final Block block) {
        Material type = block.getType();
        // Water, lava and bubble columns are named explicitly, and anything Block.isLiquid()
        // reports is also accepted, so either test alone is enough.
        return type == Material.WATER || type == Material.LAVA
                || type == Material.BUBBLE_COLUMN || block.isLiquid();
    }

    public static boolean climbable(final Material material) {
        return CLIMBABLE.contains(material);
    }

    public static boolean ice(final Material material) {
        return ICE.contains(material);
    }

    public static boolean bouncy(final Material material) {
        // Beds are matched by the enum name suffix rather than listed, so any material whose name
        // ends in _BED counts as bouncy.
        return BOUNCY.contains(material) || material.name().endsWith("_BED");
    }

    public static boolean sticky(final Material material) {
        return STICKY.contains(material);
    }

    public static boolean soulSpeed(final Material material) {
        return SOUL.contains(material);
    }

    /** The block directly below a location. */
    public static Block below(final Location location) {
        return location.getBlock().getRelative(BlockFace.DOWN);
    }

    /** True when any block in the surrounding cube satisfies a predicate. */
    public static boolean near(final Location location, final int radius,
                               final Predicate<Block> test) {
        Block center = location.getBlock();
        for (int dx = -radius; dx <= radius; dx++) {
            // The vertical range runs one block higher than the others, so radius 1 scans a 3 by 4
            // by 3 box of 36 blocks and radius 0 checks the location's block and the one above; a
            // negative radius scans nothing and returns false.
            for (int dy = -radius; dy <= radius + 1; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (test.test(center.getRelative(dx, dy, dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean nearLiquid(final Location location, final int radius) {
        return near(location, radius, Blocks::liquid);
    }

    public static boolean nearClimbable(final Location location) {
        return near(location, 1, block -> climbable(block.getType()));
    }

    public static boolean nearSticky(final Location location) {
        return near(location, 1, block -> sticky(block.getType()));
    }

    public static boolean nearBouncy(final Location location) {
        // Radius 2 means a 5 by 6 by 5 box of 150 blocks, wider than the radius 1 used for
        // climbable and sticky blocks.
        return near(location, 2, block -> bouncy(block.getType()));
    }

    /** Whether a solid block sits within the given depth below the location. */
    public static boolean solidBelow(final Location location, final double depth) {
        // Probing a clone leaves the caller's location unchanged.
        Location probe = location.clone();
        // Tests the location and then each quarter block down to depth inclusive: depth 1.0 tests
        // offsets 0, 0.25, 0.5, 0.75 and 1.0, while a negative depth tests nothing and returns
        // false.
        for (double drop = 0; drop <= depth; drop += 0.25) {
            probe.setY(location.getY() - drop);
            if (probe.getBlock().getType().isSolid()) {
                return true;
            }
        }
        return false;
    }
}
