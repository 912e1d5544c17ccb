// Stand-in for Minecraft's BlockStateParser (not the game's code): a state as its command string.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {}

    /** "namespace:path[name=value,...]". */
    public static String m_116769_(BlockState state) { return state.toString(); }
}
