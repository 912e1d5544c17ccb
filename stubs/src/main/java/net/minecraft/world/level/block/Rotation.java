// Stand-in for Minecraft's Rotation (not the game's code): quarter turns about Y, clockwise from above.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE(0), CLOCKWISE_90(1), CLOCKWISE_180(2), COUNTERCLOCKWISE_90(3);

    private final int quarters;

    Rotation(int quarters) { this.quarters = quarters; }

    /** Turns a face; up and down stay. */
    public Direction m_55954_(Direction d) {
        if (!d.m_122434_().m_122479_()) return d;
        for (int i = 0; i < quarters; i++) d = d.m_122427_();
        return d;
    }

    /** Turns one of {@code count} evenly spaced rotation slots. */
    public int m_55949_(int rotation, int count) {
        return (rotation + count * quarters / 4) % count;
    }
}
