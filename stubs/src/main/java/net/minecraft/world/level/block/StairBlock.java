// Stand-in for Minecraft's StairBlock (not the game's code): facing, half and shape.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class StairBlock extends Block {
    public StairBlock(int mapColor) {
        // Minecraft's stairs also have waterlogged.
        super(mapColor, true, BlockStateProperties.f_61374_, BlockStateProperties.f_61402_, BlockStateProperties.f_61398_);
    }
}
