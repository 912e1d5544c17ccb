// Stand-in for Minecraft's Level (not the game's code): one map of positions to states, air
// elsewhere, shared by the client level and the integrated server's level; and the game time.
package net.minecraft.world.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level implements BlockGetter {
    protected final Map<BlockPos, BlockState> blocks;
    protected final long[] gameTime;

    protected Level(Map<BlockPos, BlockState> blocks, long[] gameTime) {
        this.blocks = blocks;
        this.gameTime = gameTime;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s != null ? s : Blocks.f_50016_.m_49966_();
    }

    /** Sets a block; the flags are accepted and ignored. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (state.m_60795_()) return blocks.remove(pos.m_7949_()) != null;
        return blocks.put(pos.m_7949_(), state) != state;
    }

    public long m_46467_() { return gameTime[0]; }
}
