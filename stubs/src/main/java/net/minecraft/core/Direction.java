// Stand-in for Minecraft's Direction (not the game's code): the six faces with their unit steps.
package net.minecraft.core;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** Opposite face. */
    public Direction m_122424_() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    /** Clockwise seen from above: N, E, S, W. */
    public Direction m_122427_() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** Counter-clockwise seen from above. */
    public Direction m_122428_() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public int m_122429_() { return stepX; }
    public int m_122430_() { return stepY; }
    public int m_122431_() { return stepZ; }

    /** Lower-case name. */
    public String m_122433_() { return name().toLowerCase(Locale.ROOT); }

    public Axis m_122434_() {
        return stepX != 0 ? Axis.X : (stepY != 0 ? Axis.Y : Axis.Z);
    }

    /** Yaw of a horizontal face: south 0, west 90, north 180, east 270. */
    public float m_122435_() {
        return switch (this) {
            // Up and down give 0 here; the game's method gives them 270.
            case SOUTH -> 0f; case WEST -> 90f; case NORTH -> 180f; case EAST -> 270f; default -> 0f;
        };
    }

    @Override
    public String m_7912_() { return m_122433_(); }

    public enum Axis implements StringRepresentable {
        X, Y, Z;

        /** True for X and Z. */
        public boolean m_122479_() { return this != Y; }

        @Override
        public String m_7912_() { return name().toLowerCase(Locale.ROOT); }
    }
}
