/*
 * Keeps one shared static map from packed voxel coordinates to wall-clock placement time and turns
 * it into a pop-in scale. recordPlacement and recordBatch stamp voxels, getScale reads a stamp and
 * deletes it once finished, and pruneExpired or clear drop stamps in bulk.
 */
package com.example.blockfinder.architect.engine;

import com.example.blockfinder.architect.model.VoxelPos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PlacementAnimator {
    /**
     * When the map is full even after pruning, further single placements are skipped and render at
     * full scale.
     */
    private static final int MAX_TRACKED_VOXELS = 256;
    private static final long DURATION_MS = 145L;
    private static final Map<Long, Long> TIMESTAMPS = new HashMap<>();

    private PlacementAnimator() {
    }

    public static void recordPlacement(int x, int y, int z) {
        long now = System.currentTimeMillis();
        if (TIMESTAMPS.size() >= MAX_TRACKED_VOXELS) {
            pruneExpired(now);
            if (TIMESTAMPS.size() >= MAX_TRACKED_VOXELS) {
                return;
            }
        }
        TIMESTAMPS.put(VoxelPos.pack(x, y, z), now);
    }

    public static void recordBatch(List<int[]> coords) {
        if (coords == null || coords.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        pruneExpired(now);
        // A large batch is sampled evenly: 1000 coordinates give stride 3, so indices 0, 3, …, 765
        // fill the 256 slots.
        int stride = Math.max(1, coords.size() / MAX_TRACKED_VOXELS);
        int added = 0;
        for (int index = 0; index < coords.size() && added < MAX_TRACKED_VOXELS; index += stride) {
            int[] position = coords.get(index);
            TIMESTAMPS.put(VoxelPos.pack(position[0], position[1], position[2]), now);
            added++;
        }
    }

    public static boolean hasActiveAnimations() {
        return !TIMESTAMPS.isEmpty();
    }

    public static float getScale(int x, int y, int z, long nowMs) {
        if (TIMESTAMPS.isEmpty()) {
            return 1.0f;
        }

        long packed = VoxelPos.pack(x, y, z);
        Long startedAt = TIMESTAMPS.get(packed);
        if (startedAt == null) {
            return 1.0f;
        }

        long elapsed = nowMs - startedAt;
        // Reading a finished entry also removes it, so getScale changes the shared map.
        if (elapsed >= DURATION_MS) {
            TIMESTAMPS.remove(packed);
            return 1.0f;
        }

        // A nowMs at or before the stamp yields the starting scale.
        if (elapsed <= 0L) {
            return 0.84f;
        }

        // Ease-out-back: slight overshoot before settling at full scale
        float progress = elapsed / (float) DURATION_MS;
        float overshoot = 1.70158f;
        float eased = 1.0f + (overshoot + 1.0f) * (progress - 1.0f) * (progress - 1.0f) * (progress - 1.0f)
                + overshoot * (progress - 1.0f) * (progress - 1.0f);
        return 0.84f + 0.16f * eased;
    }

    public static void pruneExpired(long nowMs) {
        if (TIMESTAMPS.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<Long, Long>> iterator = TIMESTAMPS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Long> entry = iterator.next();
            if (nowMs - entry.getValue() >= DURATION_MS) {
                iterator.remove();
            }
        }
    }

    public static void clear() {
        TIMESTAMPS.clear();
    }
}
