// Stand-in for Minecraft's SlabBlock (not the game's code): bottom, top or double.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class SlabBlock extends Block {
    public SlabBlock(int mapColor) {
        // Minecraft's slabs also have waterlogged.
        super(mapColor, true, BlockStateProperties.f_61397_);
    }
}
