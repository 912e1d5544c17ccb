// Stand-in for Minecraft's BlockPos (not the game's code): an integer position.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    /** Offset by the given amounts. */
    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }

    /** One block up. */
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }

    /** The neighbour across a face. */
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }

    /** This minus another position. */
    public BlockPos m_121996_(BlockPos o) { return new BlockPos(x - o.x, y - o.y, z - o.z); }

    /** Squared distance from this block's centre to a point. */
    public double m_203193_(Vec3 p) {
        double dx = x + 0.5 - p.f_82479_, dy = y + 0.5 - p.f_82480_, dz = z + 0.5 - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** "x, y, z". */
    public String m_123344_() { return x + ", " + y + ", " + z; }

    /** An immutable copy. */
    public BlockPos m_7949_() { return new BlockPos(x, y, z); }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
