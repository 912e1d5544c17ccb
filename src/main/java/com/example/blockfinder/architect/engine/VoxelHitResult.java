/*
 * An immutable result of a ray cast into the canvas, built only through the three factory methods.
 * The constructor derives the place cell once, so callers only read it.
 */
package com.example.blockfinder.architect.engine;

import net.minecraft.core.Direction;

/**
 * What a canvas ray hit: nothing, the grid plane (the place cell is the cell hit), or a voxel face
 * (the place cell is the neighbour across that face).
 */
public class VoxelHitResult {
    public enum HitType { MISS, FLOOR, VOXEL }

    /**
     * One shared MISS instance. Its coordinates and face are placeholders, so check isHit before
     * reading them.
     */
    private static final VoxelHitResult MISS = new VoxelHitResult(HitType.MISS, 0, 0, 0, Direction.UP);

    public final HitType type;
    public final int hitX, hitY, hitZ;
    public final Direction hitFace;
    public final int placeX, placeY, placeZ;

    private VoxelHitResult(HitType type, int x, int y, int z, Direction face) {
        this.type = type;
        this.hitX = x;
        this.hitY = y;
        this.hitZ = z;
        this.hitFace = face;
        // Only a voxel hit steps across its face. For FLOOR and MISS the step is zero, so the
        // place cell equals the hit cell and the UP face has no effect. Example: voxel(2, 3, 5,
        // UP) places at (2, 4, 5).
        int step = type == HitType.VOXEL ? 1 : 0;
        this.placeX = x + face.m_122429_() * step;
        this.placeY = y + face.m_122430_() * step;
        this.placeZ = z + face.m_122431_() * step;
    }

    public static VoxelHitResult miss() { return MISS; }

    public static VoxelHitResult floor(int x, int y, int z) {
        return new VoxelHitResult(HitType.FLOOR, x, y, z, Direction.UP);
    }

    public static VoxelHitResult voxel(int x, int y, int z, Direction face) {
        return new VoxelHitResult(HitType.VOXEL, x, y, z, face);
    }

    public boolean isHit() { return type != HitType.MISS; }
}
