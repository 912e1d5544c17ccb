// Stand-in for Minecraft's Blocks (not the game's code): the blocks the mod names, plus a few
// materials with their stair and slab forms, a log, facing blocks and glass, all registered in
// BuiltInRegistries.f_256975_ under minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Blocks {
    public static final Block f_50016_ = register("air", new AirBlock());
    public static final Block f_50069_ = register("stone", new Block(0x707070, true));
    public static final Block f_50652_ = register("cobblestone", new Block(0x6B6B6B, true));
    public static final Block f_50222_ = register("stone_bricks", new Block(0x7A7A7A, true));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(0x6E7A5E, true));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(0x767676, true));
    public static final Block f_50387_ = register("andesite", new Block(0x888888, true));
    public static final Block f_50147_ = register("white_stained_glass", new Block(0xFFFFFF, false));
    public static final Block f_50204_ = register("light_blue_stained_glass", new Block(0x6699D8, false));
    public static final Block f_50209_ = register("lime_stained_glass", new Block(0x7FCC19, false));
    public static final Block f_50214_ = register("red_stained_glass", new Block(0x993333, false));

    static {
        // These blocks are reachable only by id through the registry, since this class keeps no
        // field for them, unlike Minecraft's Blocks, which has a field for every block.
        register("stone_stairs", new StairBlock(0x707070));
        register("stone_slab", new SlabBlock(0x707070));
        register("cobblestone_stairs", new StairBlock(0x6B6B6B));
        register("cobblestone_slab", new SlabBlock(0x6B6B6B));
        register("stone_brick_stairs", new StairBlock(0x7A7A7A));
        register("stone_brick_slab", new SlabBlock(0x7A7A7A));
        register("oak_planks", new Block(0x8F7748, true));
        register("oak_stairs", new StairBlock(0x8F7748));
        register("oak_slab", new SlabBlock(0x8F7748));
        register("bricks", new Block(0x993333, true));
        register("brick_stairs", new StairBlock(0x993333));
        register("brick_slab", new SlabBlock(0x993333));
        register("oak_log", new Block(0x6B5130, true, BlockStateProperties.f_61365_));
        register("furnace", new Block(0x707070, true, BlockStateProperties.f_61374_));
        register("dispenser", new Block(0x707070, true, BlockStateProperties.f_61372_));
        register("oak_sign", new Block(0x8F7748, false, BlockStateProperties.f_61390_));
        register("glass", new Block(0xFFFFFF, false));
        register("dirt", new Block(0x976D4D, true));
        register("grass_block", new Block(0x7FB238, true));
        register("sand", new Block(0xF7E9A3, true));
        register("white_wool", new Block(0xFFFFFF, true));
        register("black_wool", new Block(0x191919, true));
        register("gold_block", new Block(0xFAEE4D, true));
    }

    private Blocks() {}

    /** Loads the class, and with it every block. */
    public static void bootstrap() {}

    private static Block register(String path, Block block) {
        return BuiltInRegistries.f_256975_.register(new ResourceLocation("minecraft", path), block);
    }
}
