// Stand-in for Minecraft's ClientLevel (not the game's code).
package net.minecraft.client.multiplayer;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    public ClientLevel(Map<BlockPos, BlockState> blocks, long[] gameTime) { super(blocks, gameTime); }
}
