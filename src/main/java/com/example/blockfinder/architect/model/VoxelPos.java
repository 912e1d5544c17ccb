/*
 * Packs three signed coordinates into one long key and unpacks them: x takes the top 21-bit field,
 * y the middle and z the lowest, each kept as its low 21 bits.
 */
package com.example.blockfinder.architect.model;

/**
 * Packs a voxel position into one long: 21 signed bits per axis, so neighbours at -1 and any
 * canvas coordinate round-trip.
 */
public final class VoxelPos {
    private static final int BITS = 21;
    private static final long MASK = (1L << BITS) - 1;

    private VoxelPos() {}

    public static long pack(int x, int y, int z) {
        return ((x & MASK) << (2 * BITS)) | ((y & MASK) << BITS) | (z & MASK);
    }

    public static int unpackX(long packed) { return signExtend(packed >>> (2 * BITS)); }
    public static int unpackY(long packed) { return signExtend(packed >>> BITS); }
    public static int unpackZ(long packed) { return signExtend(packed); }

    public static int[] unpack(long packed) {
        return new int[]{unpackX(packed), unpackY(packed), unpackZ(packed)};
    }

    private static int signExtend(long bits) {
        // Shifting the field to the top and arithmetically back copies bit 20 into the high bits,
        // so a stored -1 (all ones) comes back as -1.
        return (int) ((bits & MASK) << (64 - BITS) >> (64 - BITS));
    }
}
