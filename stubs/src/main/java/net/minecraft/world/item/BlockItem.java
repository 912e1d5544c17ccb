// Stand-in for Minecraft's BlockItem (not the game's code): the item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) { this.block = block; }

    public Block m_40614_() { return block; }

    @Override
    public String toString() { return block.toString(); }
}
