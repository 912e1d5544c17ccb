/*
 * Turns mouse positions on a screen-space view of a voxel volume into grid-space picks.
 * buildInverseModelView composes a translate, flip-scale, two rotations and a centering shift,
 * then inverts it. Each ray method maps the mouse point at depths +2500 and -2500 through that
 * inverse to get a grid-space origin and unit direction. raycastLocalDDA clips the ray to the
 * volume's box and walks cells with a 3D DDA, returning the first solid voxel with its entry face,
 * else a floor cell, else a miss. A static layer limit, read by every overload that takes no
 * layer, caps the searchable height.
 */
package com.example.blockfinder.architect.engine;

import com.example.blockfinder.architect.model.VoxelVolume;
import com.mojang.math.Axis;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class RaycastEngine {
    /**
     * Highest Y row, inclusive, that picking may consider. It is shared static state: setting it
     * changes every later call of the overloads without a layer argument, and raycastLocalDDA
     * falls back to it whenever its own argument is negative. A value at or above the volume
     * height leaves the full height searchable.
     */
    private static int activeLayerLimitY = -1; // -1 means no layer limit

    public static void setActiveLayerLimitY(int layerY) {
        activeLayerLimitY = layerY;
    }

    public static int getActiveLayerLimitY() {
        return activeLayerLimitY;
    }
    /**
     * Builds the inverse model-view matrix such that it transforms the screen world coordinates 
     * back into local grid coordinates.
     */
    public static Matrix4f buildInverseModelView(
            double screenCenterX, double screenCenterY,
            float yaw, float pitch, float baseScale,
            float panX, float panY,
            VoxelVolume volume
    ) {
        // Geometric center of the volume in grid coordinates
        float cx = volume.getSizeX() / 2.0f;
        // cy is 0 rather than half the height, so the pivot sits on the volume's base plane: a
        // 16x8x16 volume pivots about (8, 0, 16/2 = 8).
        float cy = 0;
        float cz = volume.getSizeZ() / 2.0f;

        // JOML post-multiplies, so a grid point is shifted by minus the pivot, rotated by yaw,
        // then by pitch, scaled, and finally moved to the screen centre plus pan at depth 300.
        Matrix4f modelView = new Matrix4f();
        modelView.translate((float) (screenCenterX + panX), (float) (screenCenterY + panY), 300.0f);
        // The negative Y factor flips the Y axis between screen space and grid space.
        modelView.scale(baseScale, -baseScale, baseScale);
        modelView.rotate(Axis.f_252529_.m_252977_(pitch));
        modelView.rotate(Axis.f_252436_.m_252977_(yaw));
        modelView.translate(-cx, -cy, -cz);

        // invert() overwrites modelView in place and returns it, so the result maps screen points
        // with depth back into grid coordinates.
        return modelView.invert();
    }

    public static VoxelHitResult raycast(
            double mouseX, double mouseY,
            double screenCenterX, double screenCenterY,
            float yaw, float pitch, float baseScale,
            float panX, float panY,
            int gridElevationY,
            VoxelVolume volume
    ) {
        return raycast(mouseX, mouseY, screenCenterX, screenCenterY, yaw, pitch, baseScale, panX, panY, gridElevationY, volume, activeLayerLimitY);
    }

    public static VoxelHitResult raycast(
            double mouseX, double mouseY,
            double screenCenterX, double screenCenterY,
            float yaw, float pitch, float baseScale,
            float panX, float panY,
            int gridElevationY,
            VoxelVolume volume,
            int activeLayerY
    ) {
        // A scale at or below 0.001 would make the matrix nearly singular, so it yields a miss
        // before any inversion.
        if (volume == null || baseScale <= 0.001f) return VoxelHitResult.miss();

        Matrix4f inv = buildInverseModelView(screenCenterX, screenCenterY, yaw, pitch, baseScale, panX, panY, volume);
        return raycastWithInverse(mouseX, mouseY, inv, gridElevationY, volume, activeLayerY);
    }

    public static VoxelHitResult raycastWithInverse(
            double mouseX, double mouseY,
            Matrix4f invModelView,
            int gridElevationY,
            VoxelVolume volume
    ) {
        return raycastWithInverse(mouseX, mouseY, invModelView, gridElevationY, volume, activeLayerLimitY);
    }

    public static VoxelHitResult raycastWithInverse(
            double mouseX, double mouseY,
            Matrix4f invModelView,
            int gridElevationY,
            VoxelVolume volume,
            int activeLayerY
    ) {
        // Cast ray from Z = 2500 to Z = -2500 to traverse the isometric panel 
        Vector3f pNear = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, 2500.0f));
        // Both points share the mouse X and Y and differ only in depth, so after the inverse the
        // segment pNear to pFar is the view ray in grid space, starting on the +2500 side.
        Vector3f pFar = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, -2500.0f));

        // Normalized so that t from the slab tests, the floor plane and the DDA all measure
        // distance along the same unit ray.
        Vector3f rayDir = new Vector3f(pFar).sub(pNear).normalize();

        return raycastLocalDDA(pNear, rayDir, gridElevationY, volume, activeLayerY);
    }

    /**
     * Reports whether the first solid voxel along the ray through (screenX, screenY) is exactly
     * the target cell. The three temp vectors are caller-owned scratch, overwritten in place, so
     * no vectors are allocated. It reads the shared layer limit directly and has no floor plane:
     * leaving the volume without a solid gives false.
     */
    public static boolean isVoxelVisibleFromScreen(
            double screenX, double screenY,
            int targetX, int targetY, int targetZ,
            Matrix4f invModelView,
            VoxelVolume volume,
            Vector3f tempNear, Vector3f tempFar, Vector3f tempDir
    ) {
        tempNear.set((float) screenX, (float) screenY, 2500.0f);
        invModelView.transformPosition(tempNear);

        tempFar.set((float) screenX, (float) screenY, -2500.0f);
        invModelView.transformPosition(tempFar);

        tempDir.set(tempFar).sub(tempNear).normalize();

        int sizeX = volume.getSizeX();
        // Capping the height at limit + 1 clips the search box, so voxels above the active layer
        // neither block nor match. Example: limit 3 in a 10-high volume gives sizeY 4, covering
        // rows 0 to 3.
        int sizeY = (activeLayerLimitY >= 0 && activeLayerLimitY < volume.getSizeY()) ? (activeLayerLimitY + 1) : volume.getSizeY();
        int sizeZ = volume.getSizeZ();

        float minTx, maxTx, minTy, maxTy, minTz, maxTz;

        // Slab test per axis: t1 and t2 are where the ray crosses the axis's two bounding planes.
        // A near-zero component counts as parallel; the ray then lies either wholly outside the
        // slab (no hit) or inside it for every t, marked by plus or minus 1e9.
        if (Math.abs(tempDir.x) > 1e-6f) {
            float t1 = (0.0f - tempNear.x) / tempDir.x;
            float t2 = (sizeX - tempNear.x) / tempDir.x;
            minTx = Math.min(t1, t2);
            maxTx = Math.max(t1, t2);
        } else {
            if (tempNear.x < 0 || tempNear.x > sizeX) return false;
            minTx = -1e9f; maxTx = 1e9f;
        }

        if (Math.abs(tempDir.y) > 1e-6f) {
            float t1 = (0.0f - tempNear.y) / tempDir.y;
            float t2 = (sizeY - tempNear.y) / tempDir.y;
            minTy = Math.min(t1, t2);
            maxTy = Math.max(t1, t2);
        } else {
            if (tempNear.y < 0 || tempNear.y > sizeY) return false;
            minTy = -1e9f; maxTy = 1e9f;
        }

        if (Math.abs(tempDir.z) > 1e-6f) {
            float t1 = (0.0f - tempNear.z) / tempDir.z;
            float t2 = (sizeZ - tempNear.z) / tempDir.z;
            minTz = Math.min(t1, t2);
            maxTz = Math.max(t1, t2);
        } else {
            if (tempNear.z < 0 || tempNear.z > sizeZ) return false;
            minTz = -1e9f; maxTz = 1e9f;
        }

        float tEntry = Math.max(minTx, Math.max(minTy, minTz));
        float tExit = Math.min(maxTx, Math.min(maxTy, maxTz));

        // The ray is inside the box only between the latest entry and the earliest exit. Example:
        // entries 2, 5, 3 and exits 9, 7, 8 give the span 5 to 7. An exit at or before t = 0 means
        // the box lies behind pNear.
        if (tExit < tEntry || tExit <= 0.0f) return false;

        // Sampling 0.0001 past the entry places the point inside the first cell, not on its
        // boundary plane, and clamping absorbs float error. If pNear is already inside, tEntry is
        // negative and sampling starts at 0.
        float tStart = Math.max(0.0f, tEntry) + 0.0001f;
        int curX = clamp((int) Math.floor(tempNear.x + tempDir.x * tStart), 0, sizeX - 1);
        int curY = clamp((int) Math.floor(tempNear.y + tempDir.y * tStart), 0, sizeY - 1);
        int curZ = clamp((int) Math.floor(tempNear.z + tempDir.z * tStart), 0, sizeZ - 1);

        int stepX = tempDir.x > 0 ? 1 : (tempDir.x < 0 ? -1 : 0);
        int stepY = tempDir.y > 0 ? 1 : (tempDir.y < 0 ? -1 : 0);
        int stepZ = tempDir.z > 0 ? 1 : (tempDir.z < 0 ? -1 : 0);

        // next is the first grid line crossed on each axis: the cell's upper edge when moving
        // positive, its lower edge otherwise. tMax is the t of that crossing and tDelta the t to
        // cross one whole cell. Example: x 2.3, dir.x 0.5 gives next 3, tMax 1.4, tDelta 2.
        float nextX = stepX > 0 ? curX + 1 : curX;
        float nextY = stepY > 0 ? curY + 1 : curY;
        float nextZ = stepZ > 0 ? curZ + 1 : curZ;

        float tMaxX = Math.abs(tempDir.x) > 1e-6f ? (nextX - tempNear.x) / tempDir.x : Float.POSITIVE_INFINITY;
        float tMaxY = Math.abs(tempDir.y) > 1e-6f ? (nextY - tempNear.y) / tempDir.y : Float.POSITIVE_INFINITY;
        float tMaxZ = Math.abs(tempDir.z) > 1e-6f ? (nextZ - tempNear.z) / tempDir.z : Float.POSITIVE_INFINITY;

        float tDeltaX = Math.abs(tempDir.x) > 1e-6f ? Math.abs(1.0f / tempDir.x) : Float.POSITIVE_INFINITY;
        float tDeltaY = Math.abs(tempDir.y) > 1e-6f ? Math.abs(1.0f / tempDir.y) : Float.POSITIVE_INFINITY;
        float tDeltaZ = Math.abs(tempDir.z) > 1e-6f ? Math.abs(1.0f / tempDir.z) : Float.POSITIVE_INFINITY;

        // Each step crosses one cell boundary, so the sum of the three sizes plus a small margin
        // bounds the walk through the box.
        int maxSteps = sizeX + sizeY + sizeZ + 3;
        for (int i = 0; i < maxSteps; i++) {
            if (curX < 0 || curX >= sizeX || curY < 0 || curY >= sizeY || curZ < 0 || curZ >= sizeZ) return false;
            // The first solid cell hides everything behind it, so a solid in front of the target
            // returns false.
            if (volume.isSolid(curX, curY, curZ)) {
                return (curX == targetX && curY == targetY && curZ == targetZ);
            }
            // Steps into the neighbour across whichever boundary comes first (smallest tMax) and
            // pushes that axis's next crossing one cell further. Z wins a tie with X or Y, and Y
            // wins a tie with X.
            if (tMaxX < tMaxY) {
                if (tMaxX < tMaxZ) {
                    curX += stepX;
                    tMaxX += tDeltaX;
                } else {
                    curZ += stepZ;
                    tMaxZ += tDeltaZ;
                }
            } else {
                if (tMaxY < tMaxZ) {
                    curY += stepY;
                    tMaxY += tDeltaY;
                } else {
                    curZ += stepZ;
                    tMaxZ += tDeltaZ;
                }
            }
        }
        return false;
    }

    public static VoxelHitResult raycastLocalDDA(Vector3f rayOrigin, Vector3f rayDir, int gridElevationY, VoxelVolume volume) {
        return raycastLocalDDA(rayOrigin, rayDir, gridElevationY, volume, activeLayerLimitY);
    }

    /**
     * Returns the first solid voxel in the layer-clipped volume with the face the ray entered
     * through. Failing that, it returns the floor cell if the ray meets the floor plane inside the
     * footprint, else a miss. A floor crossing reached before a cell's entry point wins over
     * voxels behind it.
     */
    public static VoxelHitResult raycastLocalDDA(Vector3f rayOrigin, Vector3f rayDir, int gridElevationY, VoxelVolume volume, int activeLayerY) {
        // Guard against state-layer mismatch: if caller passed -1 but global is set, use global
        int effectiveLayerY = activeLayerY >= 0 ? activeLayerY : activeLayerLimitY;
        int sizeX = volume.getSizeX();
        int sizeY = (effectiveLayerY >= 0 && effectiveLayerY < volume.getSizeY()) ? (effectiveLayerY + 1) : volume.getSizeY();
        int sizeZ = volume.getSizeZ();

        float tFloor = Float.POSITIVE_INFINITY;
        int floorX = -1, floorZ = -1;

        // The floor is the plane y = gridElevationY. It is used only for a non-negative elevation
        // and a non-horizontal ray, only in front of the origin, and only where it lands inside
        // the X/Z footprint. Example: origin y 20, dir.y -0.5 and elevation 0 give tf 40.
        if (gridElevationY >= 0 && Math.abs(rayDir.y) > 1e-6f) {
            float tf = (gridElevationY - rayOrigin.y) / rayDir.y;
            if (tf > 0.0f) {
                int fx = (int) Math.floor(rayOrigin.x + rayDir.x * tf);
                int fz = (int) Math.floor(rayOrigin.z + rayDir.z * tf);
                if (fx >= 0 && fx < sizeX && fz >= 0 && fz < sizeZ) {
                    tFloor = tf;
                    floorX = fx;
                    floorZ = fz;
                }
            }
        }

        float minTx, maxTx, minTy, maxTy, minTz, maxTz;
        Direction faceX, faceY, faceZ;

        if (Math.abs(rayDir.x) > 1e-6f) {
            float t1 = (0.0f - rayOrigin.x) / rayDir.x;
            float t2 = (sizeX - rayOrigin.x) / rayDir.x;
            minTx = Math.min(t1, t2); maxTx = Math.max(t1, t2);
            // faceX is the face entered if the X slab is the last one crossed: moving +X the ray
            // enters a cell's WEST side, moving -X its EAST side.
            faceX = rayDir.x > 0 ? Direction.WEST : Direction.EAST;
        } else {
            // A ray parallel to this slab and outside it never enters the box, but it may still
            // have met the floor plane found above.
            if (rayOrigin.x < 0 || rayOrigin.x > sizeX) return tFloor < Float.POSITIVE_INFINITY ? VoxelHitResult.floor(floorX, gridElevationY, floorZ) : VoxelHitResult.miss();
            minTx = -1e9f; maxTx = 1e9f; faceX = Direction.WEST;
        }

        if (Math.abs(rayDir.y) > 1e-6f) {
            float t1 = (0.0f - rayOrigin.y) / rayDir.y;
            float t2 = (sizeY - rayOrigin.y) / rayDir.y;
            minTy = Math.min(t1, t2); maxTy = Math.max(t1, t2);
            faceY = rayDir.y > 0 ? Direction.DOWN : Direction.UP;
        } else {
            if (rayOrigin.y < 0 || rayOrigin.y > sizeY) return tFloor < Float.POSITIVE_INFINITY ? VoxelHitResult.floor(floorX, gridElevationY, floorZ) : VoxelHitResult.miss();
            minTy = -1e9f; maxTy = 1e9f; faceY = Direction.DOWN;
        }

        if (Math.abs(rayDir.z) > 1e-6f) {
            float t1 = (0.0f - rayOrigin.z) / rayDir.z;
            float t2 = (sizeZ - rayOrigin.z) / rayDir.z;
            minTz = Math.min(t1, t2); maxTz = Math.max(t1, t2);
            faceZ = rayDir.z > 0 ? Direction.NORTH : Direction.SOUTH;
        } else {
            if (rayOrigin.z < 0 || rayOrigin.z > sizeZ) return tFloor < Float.POSITIVE_INFINITY ? VoxelHitResult.floor(floorX, gridElevationY, floorZ) : VoxelHitResult.miss();
            minTz = -1e9f; maxTz = 1e9f; faceZ = Direction.NORTH;
        }

        float tEntry = Math.max(minTx, Math.max(minTy, minTz));
        float tExit = Math.min(maxTx, Math.min(maxTy, maxTz));

        // The walk runs only if the ray overlaps the clipped box in front of the origin and the
        // volume holds at least one voxel. Otherwise the floor-or-miss result at the end applies.
        if (tExit >= tEntry && tExit > 0.0f && volume.getVoxelCount() > 0) {
            Direction hitFace;
            // The entry face belongs to the axis with the largest min t, because that slab is the
            // last one crossed to get inside.
            if (minTx >= minTy && minTx >= minTz) hitFace = faceX;
            else if (minTy >= minTx && minTy >= minTz) hitFace = faceY;
            else hitFace = faceZ;

            // tCur is the t at which the ray entered the current cell; comparing it with tFloor
            // lets the floor win once the ray has passed the floor plane.
            float tCur = Math.max(0.0f, tEntry);
            float tSample = tCur + 0.0001f;
            int curX = clamp((int) Math.floor(rayOrigin.x + rayDir.x * tSample), 0, sizeX - 1);
            int curY = clamp((int) Math.floor(rayOrigin.y + rayDir.y * tSample), 0, sizeY - 1);
            int curZ = clamp((int) Math.floor(rayOrigin.z + rayDir.z * tSample), 0, sizeZ - 1);

            int stepX = rayDir.x > 0 ? 1 : (rayDir.x < 0 ? -1 : 0);
            int stepY = rayDir.y > 0 ? 1 : (rayDir.y < 0 ? -1 : 0);
            int stepZ = rayDir.z > 0 ? 1 : (rayDir.z < 0 ? -1 : 0);

            float nextX = stepX > 0 ? curX + 1.0f : curX;
            float nextY = stepY > 0 ? curY + 1.0f : curY;
            float nextZ = stepZ > 0 ? curZ + 1.0f : curZ;

            float tMaxX = Math.abs(rayDir.x) > 1e-6f ? (nextX - rayOrigin.x) / rayDir.x : Float.POSITIVE_INFINITY;
            float tMaxY = Math.abs(rayDir.y) > 1e-6f ? (nextY - rayOrigin.y) / rayDir.y : Float.POSITIVE_INFINITY;
            float tMaxZ = Math.abs(rayDir.z) > 1e-6f ? (nextZ - rayOrigin.z) / rayDir.z : Float.POSITIVE_INFINITY;

            float tDeltaX = Math.abs(rayDir.x) > 1e-6f ? Math.abs(1.0f / rayDir.x) : Float.POSITIVE_INFINITY;
            float tDeltaY = Math.abs(rayDir.y) > 1e-6f ? Math.abs(1.0f / rayDir.y) : Float.POSITIVE_INFINITY;
            float tDeltaZ = Math.abs(rayDir.z) > 1e-6f ? Math.abs(1.0f / rayDir.z) : Float.POSITIVE_INFINITY;

            int maxSteps = sizeX + sizeY + sizeZ + 3;
            for (int i = 0; i < maxSteps; i++) {
                if (curX < 0 || curX >= sizeX || curY < 0 || curY >= sizeY || curZ < 0 || curZ >= sizeZ) break;

                if (effectiveLayerY < 0 || curY <= effectiveLayerY) {
                    // Example: tFloor 40 and a cell entered at tCur 41 returns the floor cell,
                    // even if that cell is solid.
                    if (tCur > tFloor) {
                        return VoxelHitResult.floor(floorX, gridElevationY, floorZ);
                    }
                    if (volume.isSolid(curX, curY, curZ)) {
                        return VoxelHitResult.voxel(curX, curY, curZ, hitFace);
                    }
                }

                // Same stepping as the visibility walk, but each step also records tCur and the
                // face entered, so a solid found next reports the side facing the ray.
                if (tMaxX < tMaxY) {
                    if (tMaxX < tMaxZ) {
                        curX += stepX; tCur = tMaxX; tMaxX += tDeltaX; hitFace = stepX > 0 ? Direction.WEST : Direction.EAST;
                    } else {
                        curZ += stepZ; tCur = tMaxZ; tMaxZ += tDeltaZ; hitFace = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
                    }
                } else {
                    if (tMaxY < tMaxZ) {
                        curY += stepY; tCur = tMaxY; tMaxY += tDeltaY; hitFace = stepY > 0 ? Direction.DOWN : Direction.UP;
                    } else {
                        curZ += stepZ; tCur = tMaxZ; tMaxZ += tDeltaZ; hitFace = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
                    }
                }
            }
        }

        // Reached when the walk leaves the box, runs out of steps or never runs.
        if (tFloor < Float.POSITIVE_INFINITY) {
            return VoxelHitResult.floor(floorX, gridElevationY, floorZ);
        }
        return VoxelHitResult.miss();
    }

    /**
     * Intersects the mouse ray with the horizontal plane at planeY and returns the clamped {x, z} cell.
     */
    public static int[] raycastHorizontalPlane(double mouseX, double mouseY, Matrix4f invModelView, int planeY, VoxelVolume volume) {
        if (invModelView == null || volume == null) return null;
        Vector3f pNear = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, 2500.0f));
        Vector3f pFar = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, -2500.0f));
        Vector3f rayDir = new Vector3f(pFar).sub(pNear).normalize();

        // A ray nearly parallel to the plane has no usable crossing.
        if (Math.abs(rayDir.y) < 1e-5f) return null;

        // t may be negative, which picks the crossing behind pNear. Points outside the footprint
        // clamp to the nearest edge cell, so a position beyond the volume stays on its border.
        float t = (planeY - pNear.y) / rayDir.y;
        int fx = clamp((int) Math.floor(pNear.x + rayDir.x * t), 0, volume.getSizeX() - 1);
        int fz = clamp((int) Math.floor(pNear.z + rayDir.z * t), 0, volume.getSizeZ() - 1);

        return new int[]{fx, fz};
    }

    /**
     * Calculates the Y coordinate of the mouse ray where it passes closest (in XZ) to the vertical axis
     * through (anchorX, anchorZ), clamped to [minY, maxY].
     */
    public static int raycastVerticalAxisY(double mouseX, double mouseY, Matrix4f invModelView, float anchorX, float anchorZ, int minY, int maxY) {
        if (invModelView == null) return Integer.MIN_VALUE;
        Vector3f pNear = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, 2500.0f));
        Vector3f pFar = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, -2500.0f));
        Vector3f rayDir = new Vector3f(pFar).sub(pNear).normalize();

        float dx = rayDir.x;
        float dz = rayDir.z;
        float denom = dx * dx + dz * dz;
        // denom is the squared XZ length of the ray direction; below 0.0001 the ray is nearly
        // vertical and has no well-defined closest point.
        if (denom < 0.0001f) return Integer.MIN_VALUE;

        // t minimizes the XZ distance between the ray and the anchor. Example: pNear at x 0, z 0
        // with XZ direction (0.6, 0) and anchor (3, 0) gives t = 1.8 / 0.36 = 5, where the ray's x
        // is 3.
        float t = ((anchorX - pNear.x) * dx + (anchorZ - pNear.z) * dz) / denom;
        float hitY = pNear.y + t * rayDir.y;

        return clamp((int) Math.floor(hitY), minY, maxY);
    }

    /**
     * Projects the mouse ray onto an arbitrary axis. Returns the parameter 't' along the axis direction.
     */
    public static float projectRayOntoAxis(double mouseX, double mouseY, Matrix4f invModelView,
                                            float originX, float originY, float originZ,
                                            float dirX, float dirY, float dirZ) {
        if (invModelView == null) return Float.NaN;
        Vector3f pNear = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, 2500.0f));
        Vector3f pFar = invModelView.transformPosition(new Vector3f((float) mouseX, (float) mouseY, -2500.0f));
        Vector3f rayDir = new Vector3f(pFar).sub(pNear).normalize();

        // Line 1: pNear + s * rayDir
        // Line 2: origin + t * dir
        // Minimize distance between the two lines
        float b = rayDir.x * dirX + rayDir.y * dirY + rayDir.z * dirZ;
        // The closed form assumes dir is unit length like rayDir; b is then the cosine between the
        // lines, and 1 - b squared shrinks to 0 as they turn parallel.
        float denom = 1.0f - b * b;
        if (denom < 0.0001f) return Float.NaN; // parallel

        float wx = pNear.x - originX;
        float wy = pNear.y - originY;
        float wz = pNear.z - originZ;

        float d = rayDir.x * wx + rayDir.y * wy + rayDir.z * wz;
        float e = dirX * wx + dirY * wy + dirZ * wz;

        // Solves both perpendicularity conditions for the axis parameter. Example: origin 0, dir
        // (1,0,0), ray from (2,5,0) along (0,-1,0) gives b 0, d -5, e 2, so t 2.
        float t = (e - b * d) / denom;
        return t;
    }

    /**
     * When max is below min the result is min, so a zero-size axis (max -1) yields 0.
     */
    private static int clamp(int val, int min, int max) {
        return Math.max(min, Math.min(max, val));
    }
}
