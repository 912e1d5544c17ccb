/*
 * Stores a box of block states in one flat array, where a null cell is empty, and keeps voxelCount
 * in step with the number of filled cells. Each change made through resize, a successful setBlock
 * or clear bumps modCount and sets isDirty. A dirty flag, or a change of requested layer, makes
 * getVisibleVoxels rebuild its cached list of exposed voxels. That method returns the cache object
 * itself, so its contents change under a caller on the next rebuild.
 */
package com.example.blockfinder.architect.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Voxel storage using a flat array indexed by x, y and z.
 */
public class VoxelVolume {
    
    /**
     * Position plus state of one filled cell, as built by getVisibleVoxels and getAllVoxels.
     */
    public static class VoxelEntry {
        public final int x, y, z;
        public final BlockState state;

        public VoxelEntry(int x, int y, int z, BlockState state) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.state = state;
        }
    }

    private int sizeX;
    private int sizeY;
    private int sizeZ;
    /**
     * Laid out by getIndex; states for which m_60795_ is true are never kept here, only null.
     */
    private BlockState[] voxels;
    private int voxelCount;
    private int modCount = 0;
    private boolean isDirty = true;
    /**
     * -1 means the cache covers the whole height rather than one slice.
     */
    private int cachedActiveLayerY = -1;
    private final List<VoxelEntry> visibleVoxelsCache = new ArrayList<>();

    public VoxelVolume(int sizeX, int sizeY, int sizeZ) {
        resize(sizeX, sizeY, sizeZ);
    }

    /**
     * Resizes the volume. If new dimensions are larger, data is preserved.
     * If smaller, data outside the new bounds is discarded.
     */
    public void resize(int newX, int newY, int newZ) {
        // Each size is clamped to at least 1, so resize(0, 5, -3) gives a 1×5×1 volume and the
        // array is never empty.
        int targetX = Math.max(1, newX);
        int targetY = Math.max(1, newY);
        int targetZ = Math.max(1, newZ);

        // The old array and sizes must be captured before the fields change, because getIndex
        // reads the new sizes.
        BlockState[] oldVoxels = this.voxels;
        int oldX = this.sizeX;
        int oldY = this.sizeY;
        int oldZ = this.sizeZ;

        this.sizeX = targetX;
        this.sizeY = targetY;
        this.sizeZ = targetZ;
        this.voxels = new BlockState[targetX * targetY * targetZ];
        // The count restarts at zero and is rebuilt from the copied cells only, so cells cut off
        // by shrinking drop out of it.
        this.voxelCount = 0;

        if (oldVoxels != null) {
            // Copy existing data within new bounds
            int copyLimitX = Math.min(oldX, targetX);
            int copyLimitY = Math.min(oldY, targetY);
            int copyLimitZ = Math.min(oldZ, targetZ);

            for (int z = 0; z < copyLimitZ; z++) {
                for (int y = 0; y < copyLimitY; y++) {
                    for (int x = 0; x < copyLimitX; x++) {
                        // Use old stride for reading
                        int oldIdx = x + oldX * (y + oldY * z);
                        BlockState st = oldVoxels[oldIdx];
                        if (st != null && !st.m_60795_()) {
                            voxels[getIndex(x, y, z)] = st;
                            voxelCount++;
                        }
                    }
                }
            }
        }

        this.isDirty = true;
        modCount++;
    }

    /**
     * Counts how many voxels are located outside the given bounds.
     */
    public int countVoxelsOutside(int boundX, int boundY, int boundZ) {
        if (voxels == null || voxelCount == 0) return 0;
        
        int count = 0;
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    // Bounds are exclusive: a cell counts when any coordinate reaches its bound,
                    // so bounds (2,2,2) in a 3×3×3 volume check 27-8=19 cells.
                    if (x >= boundX || y >= boundY || z >= boundZ) {
                        BlockState st = voxels[getIndex(x, y, z)];
                        if (st != null && !st.m_60795_()) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private int getIndex(int x, int y, int z) {
        // x varies fastest, then y, then z; the caller must ensure the coordinates pass isInside.
        return x + sizeX * (y + sizeY * z);
    }

    public boolean isInside(int x, int y, int z) {
        return x >= 0 && x < sizeX &&
               y >= 0 && y < sizeY &&
               z >= 0 && z < sizeZ;
    }

    public BlockState getBlock(int x, int y, int z) {
        if (!isInside(x, y, z)) {
            return Blocks.f_50016_.m_49966_();
        }
        BlockState state = voxels[getIndex(x, y, z)];
        // Empty cells and positions outside the volume both yield the same default state.
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    public boolean setBlock(int x, int y, int z, BlockState state) {
        if (!isInside(x, y, z)) return false;

        int index = getIndex(x, y, z);
        BlockState prev = voxels[index];
        // Null and states for which m_60795_ is true are normalised to null, so voxelCount only
        // tracks stored entries.
        BlockState target = (state == null || state.m_60795_()) ? null : state;

        // An identical reference is no change: it returns false and leaves modCount and the cache
        // untouched.
        if (prev == target) return false;

        // Replacing one stored state with another keeps voxelCount the same; only empty-to-filled
        // and filled-to-empty transitions change it.
        if (prev != null && target == null) {
            voxelCount--;
        } else if (prev == null && target != null) {
            voxelCount++;
        }

        voxels[index] = target;
        isDirty = true;
        modCount++;
        return true;
    }

    public void clear() {
        for (int i = 0; i < voxels.length; i++) {
            voxels[i] = null;
        }
        voxelCount = 0;
        isDirty = true;
        modCount++;
    }

    public int getModCount() {
        return modCount;
    }

    public int getVoxelCount() {
        return voxelCount;
    }

    public int getSizeX() { return sizeX; }
    public int getSizeY() { return sizeY; }
    public int getSizeZ() { return sizeZ; }

    public List<VoxelEntry> getVisibleVoxels() {
        return getVisibleVoxels(-1);
    }

    public List<VoxelEntry> getVisibleVoxels(int activeLayerY) {
        // An out-of-range layer means the whole volume, so layer 10 in a volume 8 high shares the
        // cache of the no-argument call.
        int clampedSlice = (activeLayerY >= 0 && activeLayerY < sizeY) ? activeLayerY : -1;

        if (!isDirty && cachedActiveLayerY == clampedSlice) {
            return visibleVoxelsCache;
        }

        visibleVoxelsCache.clear();
        cachedActiveLayerY = clampedSlice;

        if (voxelCount == 0) {
            isDirty = false;
            return visibleVoxelsCache;
        }

        // With a slice, rows above it are skipped entirely.
        int maxY = (clampedSlice >= 0) ? clampedSlice : (sizeY - 1);

        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y <= maxY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState current = voxels[getIndex(x, y, z)];
                    if (current == null || current.m_60795_()) continue;

                    // 3D directional occlusion:
                    boolean isExposed = (y == maxY && clampedSlice >= 0) ||
                                      !isOpaqueOccluder(x + 1, y, z) ||
                                      !isOpaqueOccluder(x - 1, y, z) ||
                                      !isOpaqueOccluder(x, y + 1, z) ||
                                      !isOpaqueOccluder(x, y - 1, z) ||
                                      !isOpaqueOccluder(x, y, z + 1) ||
                                      !isOpaqueOccluder(x, y, z - 1);

                    // A voxel is kept when it lies on the active slice's top row or any of its six
                    // neighbours fails isOpaqueOccluder; neighbours outside the volume never
                    // occlude, so voxels on the volume's border are always kept.
                    if (isExposed) {
                        visibleVoxelsCache.add(new VoxelEntry(x, y, z, current));
                    }
                }
            }
        }

        isDirty = false;
        return visibleVoxelsCache;
    }

    public boolean isSolid(int x, int y, int z) {
        if (!isInside(x, y, z)) return false;
        BlockState s = voxels[getIndex(x, y, z)];
        // Only checks that a state is stored, unlike isOpaqueOccluder.
        return s != null && !s.m_60795_();
    }

    /**
     * Whether the voxel at the given position hides the faces of its
     * neighbours: it must be a non-air block rendered as a normal model that
     * can occlude, must not be a half slab, and must be solid-rendering.
     */
    public boolean isOpaqueOccluder(int x, int y, int z) {
        if (!isInside(x, y, z)) return false;
        BlockState s = voxels[getIndex(x, y, z)];
        if (s == null || s.m_60795_()) return false;
        if (s.m_60799_() != RenderShape.MODEL) return false;
        if (!s.m_60815_() || s.m_60787_()) return false;
        // Half slabs never hide a neighbour's face.
        if (s.m_61138_(BlockStateProperties.f_61397_)
                && s.m_61143_(BlockStateProperties.f_61397_) != SlabType.DOUBLE) return false;
        // The state is tested against EmptyBlockGetter at BlockPos.f_121853_, so the answer
        // depends on the state alone; any throwable makes it count as non-occluding.
        try {
            return s.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public List<VoxelEntry> getAllVoxels() {
        // Unlike getVisibleVoxels, each call returns a new list, filled in z, then y, then x
        // order.
        List<VoxelEntry> list = new ArrayList<>(voxelCount);
        for (int z = 0; z < sizeZ; z++) {
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    BlockState s = voxels[getIndex(x, y, z)];
                    if (s != null && !s.m_60795_()) {
                        list.add(new VoxelEntry(x, y, z, s));
                    }
                }
            }
        }
        return list;
    }
}
