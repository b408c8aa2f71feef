// Stand-in for the Paper server's Material: the blocks and items this project and its config name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/**
 * Holds only a few constants, each with hardness and solidity given here by hand.
 */
public enum Material {
    AIR(0F, false),
    CAVE_AIR(0F, false),
    WATER(-1F, false),
    LAVA(-1F, false),
    BUBBLE_COLUMN(-1F, false),
    BEDROCK(-1F),
    STONE(1.5F),
    COBBLESTONE(2F),
    DEEPSLATE(3F),
    DIRT(0.5F),
    GRASS_BLOCK(0.6F),
    NETHERRACK(0.4F),
    OBSIDIAN(50F),
    COAL_ORE(3F),
    IRON_ORE(3F),
    COPPER_ORE(3F),
    GOLD_ORE(3F),
    REDSTONE_ORE(3F),
    LAPIS_ORE(3F),
    DIAMOND_ORE(3F),
    EMERALD_ORE(3F),
    DEEPSLATE_COAL_ORE(4.5F),
    DEEPSLATE_IRON_ORE(4.5F),
    DEEPSLATE_COPPER_ORE(4.5F),
    DEEPSLATE_GOLD_ORE(4.5F),
    DEEPSLATE_REDSTONE_ORE(4.5F),
    DEEPSLATE_LAPIS_ORE(4.5F),
    DEEPSLATE_DIAMOND_ORE(4.5F),
    DEEPSLATE_EMERALD_ORE(4.5F),
    NETHER_GOLD_ORE(3F),
    NETHER_QUARTZ_ORE(3F),
    ANCIENT_DEBRIS(30F),
    ICE(0.5F),
    PACKED_ICE(0.5F),
    BLUE_ICE(2.8F),
    FROSTED_ICE(0.5F),
    SLIME_BLOCK(0F),
    HONEY_BLOCK(0F),
    SOUL_SAND(0.5F),
    SOUL_SOIL(0.5F),
    WHITE_BED(0.2F),
    LADDER(0.4F, false),
    VINE(0.2F, false),
    SCAFFOLDING(0F, false),
    TWISTING_VINES(0F, false),
    TWISTING_VINES_PLANT(0F, false),
    WEEPING_VINES(0F, false),
    WEEPING_VINES_PLANT(0F, false),
    CAVE_VINES(0F, false),
    CAVE_VINES_PLANT(0F, false),
    COBWEB(4F, false),
    POWDER_SNOW(0.25F, false),
    SWEET_BERRY_BUSH(0F, false),
    RED_WOOL(0.8F),
    LIME_WOOL(0.8F),
    BLUE_WOOL(0.8F),
    YELLOW_WOOL(0.8F),
    PURPLE_WOOL(0.8F),
    ORANGE_WOOL(0.8F),
    CYAN_WOOL(0.8F),
    PINK_WOOL(0.8F),
    BLACK_WOOL(0.8F),
    GRAY_STAINED_GLASS_PANE(0.3F),
    COMPARATOR(0F),
    PLAYER_HEAD(1F),
    SPAWNER(5F),
    BARRIER(-1F),
    LIME_DYE,
    GRAY_DYE,
    ARROW,
    PAPER,
    DIAMOND_PICKAXE,
    ENDER_EYE;

    private final boolean block;
    private final boolean solid;
    private final float hardness;

    /** An item that is no block. */
    Material() {
        // Items get hardness 0 here, while Paper's getHardness throws for a material that is no
        // block.
        this(0F, false, false);
    }

    /** A solid block. */
    Material(final float hardness) {
        this(hardness, true, true);
    }

    Material(final float hardness, final boolean solid) {
        this(hardness, solid, true);
    }

    Material(final float hardness, final boolean solid, final boolean block) {
        this.hardness = hardness;
        this.solid = solid;
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isSolid() {
        return solid;
    }

    /** Seconds-scale hardness; negative for blocks that cannot be broken. */
    public float getHardness() {
        return hardness;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** Either case, with or without the minecraft: namespace; null when nothing matches. */
    public static Material matchMaterial(final String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            // Only single spaces become underscores; Bukkit also joins runs of whitespace and
            // drops other non-word characters.
            return valueOf(key.replace(' ', '_'));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
