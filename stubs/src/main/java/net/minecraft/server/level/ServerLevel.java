// Stand-in for Minecraft's ServerLevel (not the game's code): the integrated server's view of the
// same block map the client reads.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    public ServerLevel(Map<BlockPos, BlockState> blocks, long[] gameTime) { super(blocks, gameTime); }
}
