// Stand-in for Minecraft's BlockHitResult (not the game's code): a block and the face looked at.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final Direction face;
    private final boolean miss;

    /**
     * Unlike Minecraft's, it keeps no hit point and no inside flag.
     */
    public BlockHitResult(BlockPos pos, Direction face, boolean miss) {
        this.pos = pos;
        this.face = face;
        this.miss = miss;
    }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }

    public BlockPos m_82425_() { return pos; }

    public Direction m_82434_() { return face; }
}
