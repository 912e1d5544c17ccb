/*
 * Builds the block placements for a gable roof, a four-sided hip roof or an elliptical spire
 * inside an inclusive box. generate measures the box, picks a SlopeRegime from height over
 * half-span, and hands off to one shape builder. Each builder gives every column a top height from
 * its distance to the eaves (or, for the spire, its normalized radius), then fills it from the
 * bottom or, when hollow, only from just above its outer neighbor's top. With smoothing on, top
 * blocks become stairs facing up-slope, bottom slabs or full blocks, using variants looked up from
 * the picked block. All builders write into one position-keyed map through putIfInside, which
 * clips to the optional volume and lets later writes win; spire stairs get a corner-shape pass
 * before the map becomes a list.
 */
package com.example.blockfinder.architect.tools;

import com.example.blockfinder.architect.model.VoxelPos;
import com.example.blockfinder.architect.model.VoxelVolume;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * Geometric primitive generators (Gable Roof, Hip Roof, Spire/Cone).
 * Handles stair and slab variants, stair shape correction,
 * and odd-span ridge adjustments.
 */
public final class PrimitiveGenerator {

    private PrimitiveGenerator() {}

    /**
     * Primitive shapes, each with a display icon and an I18n key for its localized name.
     */
    public enum PrimitiveType {
        GABLE_ROOF("🏠", "architect.primitive.gable"),
        PYRAMID_HIP("⛺", "architect.primitive.pyramid"),
        SPIRE_CONE("🗼", "architect.primitive.spire");

        public final String icon;
        public final String translationKey;

        PrimitiveType(String icon, String translationKey) {
            this.icon = icon;
            this.translationKey = translationKey;
        }

        /**
         * Returns the localized text when the first I18n call accepts the key, otherwise the
         * constant's name, so a missing key still gives readable text.
         */
        public String getLabel() {
            return I18n.m_118936_(translationKey) ? I18n.m_118938_(translationKey) : name();
        }
    }

    /**
     * The builders test only for LOW_SLAB, and generate also skips the spire corner pass for FLAT.
     * STANDARD_STAIR and STEEP_GOTHIC therefore build identically and differ only in their labels.
     */
    public enum SlopeRegime {
        FLAT("architect.primitive.slope.flat"),
        LOW_SLAB("architect.primitive.slope.low"),
        STANDARD_STAIR("architect.primitive.slope.standard"),
        STEEP_GOTHIC("architect.primitive.slope.steep");

        public final String translationKey;

        SlopeRegime(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getLabel() {
            return I18n.m_118936_(translationKey) ? I18n.m_118938_(translationKey) : name();
        }
    }

    /**
     * One output block: absolute world coordinates plus the state to place there.
     */
    public static final class VoxelPlacement {
        public final int x;
        public final int y;
        public final int z;
        public final BlockState state;

        public VoxelPlacement(int x, int y, int z, BlockState state) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.state = state;
        }
    }

    /** Callback supplying the base block for a position. */
    @FunctionalInterface
    public interface BlockPicker {
        /**
         * Called for each cell a builder fills, with absolute coordinates; may return null, which
         * safePick replaces.
         */
        BlockState pickBaseBlock(int x, int y, int z);
    }

    /**
     * Classifies steepness as height divided by half the span that slopes: across the ridge for a
     * gable, the shorter side for a hip, the longer side otherwise. Half-span is floored at 1, so
     * spans of 1 or 2 divide by 1. Example: a gable 9 across the ridge and 4 tall gives 4 / 4.5 ≈
     * 0.89, STANDARD_STAIR; 2 tall gives 0.44, LOW_SLAB.
     */
    public static SlopeRegime computeSlopeRegime(PrimitiveType type, int sizeX, int sizeY, int sizeZ, boolean ridgeAlongX) {
        // A one-block-high shape has no slope; this also catches zero or negative heights.
        if (sizeY <= 1) return SlopeRegime.FLAT;
        int span;
        switch (type) {
            case GABLE_ROOF -> span = ridgeAlongX ? sizeZ : sizeX;
            case PYRAMID_HIP -> span = Math.min(sizeX, sizeZ);
            default -> span = Math.max(sizeX, sizeZ);
        }
        float halfSpan = Math.max(1.0f, span / 2.0f);
        float slope = sizeY / halfSpan;
        if (slope < 0.72f) return SlopeRegime.LOW_SLAB;
        if (slope <= 1.35f) return SlopeRegime.STANDARD_STAIR;
        return SlopeRegime.STEEP_GOTHIC;
    }

    /**
     * Bounds are inclusive on every axis. picker chooses the base block per cell and may be null;
     * volume, when given, clips output to its inside. Placements come back in the order positions
     * were first written.
     */
    public static List<VoxelPlacement> generate(PrimitiveType type, int minX, int minY, int minZ,
                                                 int maxX, int maxY, int maxZ, boolean ridgeAlongX,
                                                 boolean smoothStairsSlabs, boolean hollow,
                                                 BlockPicker picker, VoxelVolume volume) {
        int sizeX = maxX - minX + 1;
        int sizeY = maxY - minY + 1;
        int sizeZ = maxZ - minZ + 1;

        // Inverted bounds on any axis give an empty list rather than arrays of negative size.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) return List.of();

        SlopeRegime regime = computeSlopeRegime(type, sizeX, sizeY, sizeZ, ridgeAlongX);
        // Keyed by packed position, so overlapping writes collapse to one block; insertion order
        // fixes the output order.
        Map<Long, BlockState> map = new LinkedHashMap<>();

        switch (type) {
            case GABLE_ROOF -> generateGableRoof(map, minX, minY, minZ, maxX, maxY, maxZ,
                    sizeX, sizeY, sizeZ, ridgeAlongX, smoothStairsSlabs, hollow, regime, picker, volume);
            case PYRAMID_HIP -> generatePyramidHip(map, minX, minY, minZ, maxX, maxY, maxZ,
                    sizeX, sizeY, sizeZ, smoothStairsSlabs, hollow, regime, picker, volume);
            case SPIRE_CONE -> {
                generateSpireCone(map, minX, minY, minZ, maxX, maxY, maxZ,
                        sizeX, sizeY, sizeZ, smoothStairsSlabs, hollow, regime, picker, volume);
                // Only spire stairs get neighbor-based corner shapes, since gable stairs are all
                // straight and hip stairs get their corner shapes when placed. The pass is skipped
                // for the flat and slab-only regimes.
                if (smoothStairsSlabs && regime != SlopeRegime.FLAT && regime != SlopeRegime.LOW_SLAB) {
                    resolveStairShapes(map);
                }
            }
        }

        // Each key is unpacked back into coordinates; iteration follows first-insertion order.
        List<VoxelPlacement> result = new ArrayList<>(map.size());
        for (var entry : map.entrySet()) {
            long k = entry.getKey();
            result.add(new VoxelPlacement(VoxelPos.unpackX(k), VoxelPos.unpackY(k), VoxelPos.unpackZ(k), entry.getValue()));
        }
        return result;
    }

    /**
     * Height depends only on the distance d from the nearer eave across the span; with ridgeAlongX
     * the span is measured in Z, otherwise in X.
     */
    private static void generateGableRoof(Map<Long, BlockState> map, int minX, int minY, int minZ,
                                           int maxX, int maxY, int maxZ, int sizeX, int sizeY, int sizeZ,
                                           boolean ridgeAlongX, boolean smooth, boolean hollow,
                                           SlopeRegime regime, BlockPicker picker, VoxelVolume volume) {
        int span = ridgeAlongX ? sizeZ : sizeX;
        // maxDist is the largest d any column reaches. Example: span 7 gives d = 0,1,2,3,2,1,0 and
        // maxDist 3 with one ridge column; span 6 gives 0,1,2,2,1,0 and maxDist 2 with two ridge
        // columns.
        int maxDist = (span - 1) / 2;
        boolean oddSpan = span % 2 == 1;
        // Same ratio computeSlopeRegime uses for a gable; here it decides whether the ridge gets a
        // slab cap.
        float slope = sizeY / Math.max(1.0f, span / 2.0f);

        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                int spanIdx = ridgeAlongX ? (z - minZ) : (x - minX);
                int d = Math.min(spanIdx, span - 1 - spanIdx);
                boolean isCenterOdd = oddSpan && d == maxDist;
                Direction climbDir;
                if (ridgeAlongX) {
                    // Stairs face the ridge: the lower-index half gets SOUTH, the rest NORTH. On
                    // an odd span the center column falls in the second half, but its top is
                    // treated as a ridge cap, so that facing goes unused there.
                    climbDir = spanIdx < (span - 1 - spanIdx) ? Direction.SOUTH : Direction.NORTH;
                } else {
                    climbDir = spanIdx < (span - 1 - spanIdx) ? Direction.EAST : Direction.WEST;
                }

                // A one-block-high roof is a flat layer: bottom slabs when smoothing, plain blocks
                // otherwise.
                if (sizeY == 1) {
                    BlockState base = safePick(picker, x, minY, z);
                    BlockState state = smooth ? makeBottomSlabOrBase(base) : base;
                    putIfInside(map, volume, x, minY, z, state);
                    continue;
                }

                // Low slopes are worked in half blocks so each column can rise by half a block: hh
                // half-blocks become full blocks topped by a bottom slab when hh is odd.
                if (smooth && regime == SlopeRegime.LOW_SLAB) {
                    int hh = computeHalfHeight(d, maxDist, sizeY);
                    int prevHh = (d > 0) ? computeHalfHeight(d - 1, maxDist, sizeY) : 0;
                    
                    // Example with sizeY 2 and maxDist 3: d 0..3 give hh 1,2,3,4, so topY 0,0,1,1
                    // with tops slab, full, slab, full.
                    int topY = (hh - 1) / 2;
                    boolean isHalf = (hh % 2 == 1);
                    int prevTopY = (d > 0) ? (prevHh - 1) / 2 : -1;

                    int yStart = 0;
                    // Hollow keeps only blocks above the next-outer column's top; if this column
                    // is no taller, only its top block is kept so the surface stays closed. The
                    // eave column (d 0) is always filled from minY.
                    if (hollow && d != 0) {
                        if (topY > prevTopY) {
                            yStart = prevTopY + 1;
                        } else {
                            yStart = topY;
                        }
                    }

                    for (int dy = yStart; dy <= topY; dy++) {
                        int wy = minY + dy;
                        // The picker is asked per layer, so the base block can vary with height.
                        BlockState base = safePick(picker, x, wy, z);
                        BlockState placed = (dy == topY && isHalf) ? makeBottomSlabOrBase(base) : makeFullOrBase(base);
                        putIfInside(map, volume, x, wy, z, placed);
                    }
                } else {
                    // Full-block heights rise in equal steps from the eave to sizeY-1 at d =
                    // maxDist; see computeBlockTopY.
                    int topY = computeBlockTopY(d, maxDist, sizeY);
                    int prevTopY = (d > 0) ? computeBlockTopY(d - 1, maxDist, sizeY) : -1;
                    
                    int yStart = 0;
                    if (hollow && d != 0) {
                        if (topY > prevTopY) {
                            yStart = prevTopY + 1;
                        } else {
                            yStart = topY;
                        }
                    }

                    for (int dy = yStart; dy <= topY; dy++) {
                        int wy = minY + dy;
                        BlockState base = safePick(picker, x, wy, z);
                        BlockState placed;
                        // Without smoothing every cell keeps the picked block; with it, cells
                        // below the top are full and only the top is shaped.
                        if (!smooth) {
                            placed = base;
                        } else if (dy < topY) {
                            placed = makeFullOrBase(base);
                        } else {
                            // Example: span 5 and height 3 give slope 3 / 2.5 = 1.2, so the lone
                            // ridge column gets a slab when it rises above its neighbor.
                            if (isCenterOdd) {
                                // Single ridge column of an odd span: slab cap on gentler slopes
                                if (d > 0 && topY == prevTopY) {
                                    placed = makeFullOrBase(base);
                                } else if (slope <= 1.55f) {
                                    placed = makeBottomSlabOrBase(base);
                                } else {
                                    placed = makeFullOrBase(base);
                                }
                            } else if (topY <= prevTopY) {
                                placed = makeFullOrBase(base);
                            } else {
                                placed = makeStairOrBase(base, climbDir, StairsShape.STRAIGHT);
                            }
                        }
                        putIfInside(map, volume, x, wy, z, placed);
                    }
                }
            }
        }
    }

    /**
     * d is the distance to the nearest of the four edges, so equal heights form concentric
     * rectangles. Heights, the slab regime and the hollow rule match the gable, using this d and
     * the shorter side as the span.
     */
    private static void generatePyramidHip(Map<Long, BlockState> map, int minX, int minY, int minZ,
                                            int maxX, int maxY, int maxZ, int sizeX, int sizeY, int sizeZ,
                                            boolean smooth, boolean hollow, SlopeRegime regime,
                                            BlockPicker picker, VoxelVolume volume) {
        int minSpan = Math.min(sizeX, sizeZ);
        int maxDist = (minSpan - 1) / 2;
        boolean oddMinSpan = minSpan % 2 == 1;
        float slope = sizeY / Math.max(1.0f, minSpan / 2.0f);

        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                int distW = x - minX;
                int distE = maxX - x;
                int distN = z - minZ;
                int distS = maxZ - z;

                int dx = Math.min(distW, distE);
                int dz = Math.min(distN, distS);
                int d = Math.min(dx, dz);
                // With an odd shorter side the top ring shrinks to a single ridge line, or one
                // cell for an odd square. Those cells get a cap instead of a stair. Example: 5 by
                // 9 gives maxDist 2 and a five-cell ridge down the middle of the X range.
                boolean isOddRidge = oddMinSpan && d == maxDist;

                if (sizeY == 1) {
                    BlockState base = safePick(picker, x, minY, z);
                    BlockState state = smooth ? makeBottomSlabOrBase(base) : base;
                    putIfInside(map, volume, x, minY, z, state);
                    continue;
                }

                if (smooth && regime == SlopeRegime.LOW_SLAB) {
                    int hh = computeHalfHeight(d, maxDist, sizeY);
                    int prevHh = (d > 0) ? computeHalfHeight(d - 1, maxDist, sizeY) : 0;
                    
                    int topY = (hh - 1) / 2;
                    boolean isHalf = (hh % 2 == 1);
                    int prevTopY = (d > 0) ? (prevHh - 1) / 2 : -1;

                    int yStart = 0;
                    if (hollow && d != 0) {
                        if (topY > prevTopY) {
                            yStart = prevTopY + 1;
                        } else {
                            yStart = topY;
                        }
                    }

                    for (int dy = yStart; dy <= topY; dy++) {
                        int wy = minY + dy;
                        BlockState base = safePick(picker, x, wy, z);
                        BlockState placed = (dy == topY && isHalf) ? makeBottomSlabOrBase(base) : makeFullOrBase(base);
                        putIfInside(map, volume, x, wy, z, placed);
                    }
                } else {
                    int topY = computeBlockTopY(d, maxDist, sizeY);
                    int prevTopY = (d > 0) ? computeBlockTopY(d - 1, maxDist, sizeY) : -1;
                    
                    int yStart = 0;
                    if (hollow && d != 0) {
                        if (topY > prevTopY) {
                            yStart = prevTopY + 1;
                        } else {
                            yStart = topY;
                        }
                    }

                    for (int dy = yStart; dy <= topY; dy++) {
                        int wy = minY + dy;
                        BlockState base = safePick(picker, x, wy, z);
                        BlockState placed;
                        if (!smooth) {
                            placed = base;
                        } else if (dy < topY) {
                            placed = makeFullOrBase(base);
                        } else {
                            if (isOddRidge) {
                                // Ridge line of an odd minimum span: slab cap on gentler slopes
                                if (d > 0 && topY == prevTopY) {
                                    placed = makeFullOrBase(base);
                                } else if (slope <= 1.55f) {
                                    placed = makeBottomSlabOrBase(base);
                                } else {
                                    placed = makeFullOrBase(base);
                                }
                            } else if (topY <= prevTopY) {
                                placed = makeFullOrBase(base);
                            } else {
                                // Sloped tops get a stair whose facing depends on the nearest
                                // edge, with outer-corner shapes on the diagonals.
                                placed = makeHipStairOrBase(base, distW, distE, distN, distS, dx, dz);
                            }
                        }
                        putIfInside(map, volume, x, wy, z, placed);
                    }
                }
            }
        }
    }

    /**
     * The nearer pair of edges decides the axis. A cell nearer the west or east edge (dx < dz)
     * climbs in X away from that edge, and one nearer north or south climbs in Z. On a diagonal
     * (dx == dz) it becomes an outer corner chosen by quadrant. A cell centered on one axis climbs
     * along the other, and one centered on both becomes a bottom slab.
     */
    private static BlockState makeHipStairOrBase(BlockState base, int distW, int distE, int distN, int distS, int dx, int dz) {
        boolean isWest = distW < distE;
        boolean isEast = distE < distW;
        boolean isNorth = distN < distS;
        boolean isSouth = distS < distN;

        if (dx < dz) {
            return makeStairOrBase(base, isWest ? Direction.EAST : Direction.WEST, StairsShape.STRAIGHT);
        } else if (dz < dx) {
            return makeStairOrBase(base, isNorth ? Direction.SOUTH : Direction.NORTH, StairsShape.STRAIGHT);
        } else {
            // isWest and isEast are both false only when the cell sits exactly midway in X, which
            // needs an odd width; likewise for Z.
            if (isWest || isEast || isNorth || isSouth) {
                if (!isWest && !isEast) {
                    return makeStairOrBase(base, isNorth ? Direction.SOUTH : Direction.NORTH, StairsShape.STRAIGHT);
                } else if (!isNorth && !isSouth) {
                    return makeStairOrBase(base, isWest ? Direction.EAST : Direction.WEST, StairsShape.STRAIGHT);
                } else {
                    // Quadrant table: the northern corners face SOUTH and the southern ones NORTH,
                    // with left and right alternating so west and east corners mirror each other.
                    if (isNorth && isWest) return makeStairOrBase(base, Direction.SOUTH, StairsShape.OUTER_LEFT);
                    if (isNorth && isEast) return makeStairOrBase(base, Direction.SOUTH, StairsShape.OUTER_RIGHT);
                    if (isSouth && isWest) return makeStairOrBase(base, Direction.NORTH, StairsShape.OUTER_RIGHT);
                    return makeStairOrBase(base, Direction.NORTH, StairsShape.OUTER_LEFT);
                }
            } else {
                return makeBottomSlabOrBase(base);
            }
        }
    }

    /**
     * Builds a cone over the ellipse inscribed in the footprint. A cell's normalized radius r sets
     * its height: tallest at the smallest radius present, lowest at the largest. Heights are
     * rescaled to the radii actually inside, not to r from 0 to 1.
     */
    private static void generateSpireCone(Map<Long, BlockState> map, int minX, int minY, int minZ,
                                           int maxX, int maxY, int maxZ, int sizeX, int sizeY, int sizeZ,
                                           boolean smooth, boolean hollow, SlopeRegime regime,
                                           BlockPicker picker, VoxelVolume volume) {
        double cx = (minX + maxX) / 2.0;
        double cz = (minZ + maxZ) / 2.0;
        // Radii are floored at 0.5 so a one-wide footprint still has a nonzero divisor; its center
        // then lies on the cell, giving r 0.
        double rx = Math.max(0.5, sizeX / 2.0);
        double rz = Math.max(0.5, sizeZ / 2.0);
        float slope = sizeY / Math.max(1.0f, Math.max(sizeX, sizeZ) / 2.0f);

        // Grids are indexed by offset from the min corner. inside marks cells within the ellipse,
        // with a small tolerance for cells exactly on its edge.
        double[][] radiusGrid = new double[sizeX][sizeZ];
        boolean[][] inside = new boolean[sizeX][sizeZ];
        double minInsideR = Double.MAX_VALUE;
        double maxInsideR = -1.0;

        // Example: a 5x5 footprint has rx 2.5. The center has r 0, an edge-midpoint cell 0.8, its
        // neighbor along the edge 0.89, and a corner 1.13, which is left out.
        for (int iz = 0; iz < sizeZ; iz++) {
            for (int ix = 0; ix < sizeX; ix++) {
                double nx = (minX + ix - cx) / rx;
                double nz = (minZ + iz - cz) / rz;
                double r = Math.sqrt(nx * nx + nz * nz);
                radiusGrid[ix][iz] = r;
                if (r <= 1.0001) {
                    inside[ix][iz] = true;
                    if (r < minInsideR) minInsideR = r;
                    if (r > maxInsideR) maxInsideR = r;
                }
            }
        }

        // If no cell passed, the whole footprint becomes one flat apex so something is still
        // built.
        if (maxInsideR < 0.0) {
            for (int iz = 0; iz < sizeZ; iz++) {
                for (int ix = 0; ix < sizeX; ix++) {
                    inside[ix][iz] = true;
                    radiusGrid[ix][iz] = 0.0;
                }
            }
            minInsideR = 0.0;
            maxInsideR = 0.0;
        }

        // A one-high spire is just the ellipse as a single layer.
        if (sizeY == 1) {
            for (int iz = 0; iz < sizeZ; iz++) {
                for (int ix = 0; ix < sizeX; ix++) {
                    if (!inside[ix][iz]) continue;
                    int wx = minX + ix;
                    int wz = minZ + iz;
                    BlockState base = safePick(picker, wx, minY, wz);
                    BlockState state = smooth ? makeBottomSlabOrBase(base) : base;
                    putIfInside(map, volume, wx, minY, wz, state);
                }
            }
            return;
        }

        // Range of radii over inside cells; heights are interpolated across it.
        double rSpan = maxInsideR - minInsideR;
        
        if (smooth && regime == SlopeRegime.LOW_SLAB) {
            // Heights are computed for every cell first, so the second pass can read all four
            // neighbors when choosing the hollow start.
            int[][] halfGrid = new int[sizeX][sizeZ];
            int[][] topYGrid = new int[sizeX][sizeZ];
            for (int iz = 0; iz < sizeZ; iz++) {
                for (int ix = 0; ix < sizeX; ix++) {
                    if (!inside[ix][iz]) {
                        halfGrid[ix][iz] = 0;
                        topYGrid[ix][iz] = -1;
                        continue;
                    }
                    // p is 1 at the innermost radius and 0 at the outermost. A near-zero span
                    // would divide by zero, so all cells then count as innermost.
                    double p = (rSpan < 0.0001) ? 1.0 : (maxInsideR - radiusGrid[ix][iz]) / rSpan;
                    // hh runs from 1 half-block at the rim to sizeY*2 at the center. Example:
                    // sizeY 2 and p 0.5 give round(2.5) = 3, a full block under a slab.
                    int hh = Math.max(1, (int) Math.round(1 + p * (sizeY * 2 - 1)));
                    halfGrid[ix][iz] = hh;
                    topYGrid[ix][iz] = (hh - 1) / 2;
                }
            }

            for (int iz = 0; iz < sizeZ; iz++) {
                for (int ix = 0; ix < sizeX; ix++) {
                    if (!inside[ix][iz]) continue;
                    int topY = topYGrid[ix][iz];
                    boolean isHalf = (halfGrid[ix][iz] % 2 == 1);
                    // Neighbors off the grid or outside the ellipse read -1, so any rim cell keeps
                    // its full column when hollow.
                    int minNeighborTop = getMinCardinalNeighbor(topYGrid, ix, iz, sizeX, sizeZ);
                    
                    int yStart = 0;
                    if (hollow && minNeighborTop >= 0) {
                        // Otherwise start just above the lowest neighbor's top, but never above
                        // this cell's own top, so the shell has no gaps.
                        yStart = Math.min(topY, minNeighborTop + 1);
                    }

                    int wx = minX + ix;
                    int wz = minZ + iz;
                    for (int dy = yStart; dy <= topY; dy++) {
                        int wy = minY + dy;
                        BlockState base = safePick(picker, wx, wy, wz);
                        BlockState placed = (dy == topY && isHalf) ? makeBottomSlabOrBase(base) : makeFullOrBase(base);
                        putIfInside(map, volume, wx, wy, wz, placed);
                    }
                }
            }
        } else {
            int[][] topYGrid = new int[sizeX][sizeZ];
            for (int iz = 0; iz < sizeZ; iz++) {
                for (int ix = 0; ix < sizeX; ix++) {
                    if (!inside[ix][iz]) {
                        topYGrid[ix][iz] = -1;
                        continue;
                    }
                    double p = (rSpan < 0.0001) ? 1.0 : (maxInsideR - radiusGrid[ix][iz]) / rSpan;
                    // Linear height from 0 at the rim to sizeY-1 at the innermost cell. Example:
                    // sizeY 5 with p 0.105 rounds to 0, and p 1 gives 4.
                    topYGrid[ix][iz] = Math.max(0, Math.min(sizeY - 1, (int) Math.round(p * (sizeY - 1))));
                }
            }

            for (int iz = 0; iz < sizeZ; iz++) {
                for (int ix = 0; ix < sizeX; ix++) {
                    if (!inside[ix][iz]) continue;
                    int topY = topYGrid[ix][iz];
                    int minNeighborTop = getMinCardinalNeighbor(topYGrid, ix, iz, sizeX, sizeZ);
                    // The maximum is used only to spot an apex cell that is level with all four
                    // neighbors.
                    int maxNeighborTop = getMaxCardinalNeighbor(topYGrid, ix, iz, sizeX, sizeZ);

                    int yStart = 0;
                    if (hollow && minNeighborTop >= 0) {
                        yStart = Math.min(topY, minNeighborTop + 1);
                    }

                    int wx = minX + ix;
                    int wz = minZ + iz;
                    // The apex is a top-height cell within a small tolerance of the smallest
                    // radius. On an even footprint several cells share that radius, so more than
                    // one can qualify.
                    boolean isApex = topY == (sizeY - 1) && radiusGrid[ix][iz] <= (minInsideR + 0.08);

                    for (int dy = yStart; dy <= topY; dy++) {
                        int wy = minY + dy;
                        BlockState base = safePick(picker, wx, wy, wz);
                        BlockState placed;
                        if (!smooth) {
                            placed = base;
                        } else if (dy < topY) {
                            placed = makeFullOrBase(base);
                        } else {
                            if (isApex) {
                                // An apex level with every neighbor is part of a flat top and
                                // stays full; otherwise gentler slopes get a slab cap.
                                if (maxNeighborTop == topY && minNeighborTop == topY) {
                                    placed = makeFullOrBase(base);
                                } else if (slope <= 1.55f) {
                                    placed = makeBottomSlabOrBase(base);
                                } else {
                                    placed = makeFullOrBase(base);
                                }
                            } else {
                                // Only a top above its lowest neighbor gets a stair; a level top
                                // stays full.
                                boolean raised = minNeighborTop < topY;
                                if (!raised) {
                                    placed = makeFullOrBase(base);
                                } else {
                                    double toCx = cx - wx;
                                    double toCz = cz - wz;
                                    Direction climbDir;
                                    // The stair faces the center along whichever axis has the
                                    // larger offset, preferring X on a tie. A zero offset on the
                                    // chosen axis gives EAST or SOUTH.
                                    if (Math.abs(toCx) >= Math.abs(toCz)) {
                                        climbDir = toCx >= 0.0 ? Direction.EAST : Direction.WEST;
                                    } else {
                                        climbDir = toCz >= 0.0 ? Direction.SOUTH : Direction.NORTH;
                                    }
                                    placed = makeStairOrBase(base, climbDir, StairsShape.STRAIGHT);
                                }
                            }
                        }
                        putIfInside(map, volume, wx, wy, wz, placed);
                    }
                }
            }
        }
    }

    /**
     * Gives spire stairs corner shapes from their neighbors at the same height and half. New
     * shapes are gathered in updates and applied only after the walk, so every check reads the map
     * as generated.
     */
    private static void resolveStairShapes(Map<Long, BlockState> map) {
        Map<Long, BlockState> updates = new LinkedHashMap<>();
        for (var entry : map.entrySet()) {
            BlockState state = entry.getValue();
            // Only states passing the m_61138_ check for all three properties are treated as
            // stairs; slabs and full blocks are skipped.
            if (state.m_61138_(BlockStateProperties.f_61398_) && state.m_61138_(BlockStateProperties.f_61374_) && state.m_61138_(BlockStateProperties.f_61402_)) {
                long key = entry.getKey();
                int x = VoxelPos.unpackX(key);
                int y = VoxelPos.unpackY(key);
                int z = VoxelPos.unpackZ(key);

                Direction f = state.m_61143_(BlockStateProperties.f_61374_);
                Half h = state.m_61143_(BlockStateProperties.f_61402_);

                StairsShape newShape = StairsShape.STRAIGHT;

                // If the cell one step along the facing holds a matching stair turned to the other
                // axis, this stair becomes an outer corner. It is left when f2 equals
                // f.m_122428_() and right otherwise, unless the cell one step along f2.m_122424_()
                // is a matching stair with this same facing.
                BlockState front = map.get(VoxelPos.pack(x + f.m_122429_(), y, z + f.m_122431_()));
                if (isMatchingStair(front, h)) {
                    Direction f2 = front.m_61143_(BlockStateProperties.f_61374_);
                    if (f2.m_122434_() != f.m_122434_()) {
                        if (isDifferentStair(map, x, y, z, f2.m_122424_(), f, h)) {
                            newShape = (f2 == f.m_122428_()) ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
                        }
                    }
                } else {
                    // The cell behind is checked only when the front does not match. A
                    // perpendicular matching stair there gives an inner corner, unless the cell
                    // one step along f2 is a matching stair facing f.
                    BlockState back = map.get(VoxelPos.pack(x - f.m_122429_(), y, z - f.m_122431_()));
                    if (isMatchingStair(back, h)) {
                        Direction f2 = back.m_61143_(BlockStateProperties.f_61374_);
                        if (f2.m_122434_() != f.m_122434_()) {
                            if (isDifferentStair(map, x, y, z, f2, f, h)) {
                                newShape = (f2 == f.m_122428_()) ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
                            }
                        }
                    }
                }

                // Only real changes are recorded; a stair with no corner neighbor is reset to
                // STRAIGHT.
                if (newShape != state.m_61143_(BlockStateProperties.f_61398_)) {
                    updates.put(key, state.m_61124_(BlockStateProperties.f_61398_, newShape));
                }
            }
        }
        map.putAll(updates);
    }

    /**
     * A missing map entry is null and so never matches; the half must equal the given one.
     */
    private static boolean isMatchingStair(BlockState state, Half half) {
        return state != null &&
               state.m_61138_(BlockStateProperties.f_61398_) &&
               state.m_61138_(BlockStateProperties.f_61374_) &&
               state.m_61138_(BlockStateProperties.f_61402_) &&
               state.m_61143_(BlockStateProperties.f_61402_) == half;
    }

    /**
     * True when the cell one step along offsetDir is not a stair of selfHalf, or is one whose
     * facing differs from selfFacing. A same-facing neighbor there blocks the corner.
     */
    private static boolean isDifferentStair(Map<Long, BlockState> map, int x, int y, int z, Direction offsetDir, Direction selfFacing, Half selfHalf) {
        BlockState neighbor = map.get(VoxelPos.pack(x + offsetDir.m_122429_(), y, z + offsetDir.m_122431_()));
        if (!isMatchingStair(neighbor, selfHalf)) return true;
        return neighbor.m_61143_(BlockStateProperties.f_61374_) != selfFacing;
    }

    /**
     * Top full-block height: ceil((d+1)/(maxDist+1) * sizeY) - 1, clamped to 0..sizeY-1. Example:
     * maxDist 3 with sizeY 4 gives 0,1,2,3 for d 0..3, and with sizeY 2 gives 0,0,1,1. With
     * maxDist 0, a span of 1 or 2, every column is full height.
     */
    private static int computeBlockTopY(int d, int maxDist, int sizeY) {
        if (maxDist <= 0) return sizeY - 1;
        int val = (int) Math.ceil(((double) (d + 1) / (maxDist + 1)) * sizeY) - 1;
        return Math.max(0, Math.min(sizeY - 1, val));
    }

    /**
     * Same rule counted in half blocks, clamped to 1..sizeY*2 so every column has at least a slab.
     */
    private static int computeHalfHeight(int d, int maxDist, int sizeY) {
        if (maxDist <= 0) return sizeY * 2;
        int val = (int) Math.ceil(((double) (d + 1) / (maxDist + 1)) * (sizeY * 2));
        return Math.max(1, Math.min(sizeY * 2, val));
    }

    /**
     * Lowest top among the four edge neighbors; an off-grid neighbor reads -1, the same as a cell
     * outside the ellipse.
     */
    private static int getMinCardinalNeighbor(int[][] grid, int ix, int iz, int sizeX, int sizeZ) {
        int min = Integer.MAX_VALUE;
        int[][] dirs = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] dir : dirs) {
            int nx = ix + dir[0];
            int nz = iz + dir[1];
            int v = (nx >= 0 && nx < sizeX && nz >= 0 && nz < sizeZ) ? grid[nx][nz] : -1;
            if (v < min) min = v;
        }
        return min;
    }

    /**
     * Highest top among the four edge neighbors, with off-grid neighbors reading -1.
     */
    private static int getMaxCardinalNeighbor(int[][] grid, int ix, int iz, int sizeX, int sizeZ) {
        int max = Integer.MIN_VALUE;
        int[][] dirs = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] dir : dirs) {
            int nx = ix + dir[0];
            int nz = iz + dir[1];
            int v = (nx >= 0 && nx < sizeX && nz >= 0 && nz < sizeZ) ? grid[nx][nz] : -1;
            if (v > max) max = v;
        }
        return max;
    }

    /**
     * Falls back to the default state of Blocks.f_50069_ when there is no picker, the picker
     * returns null, or the pick passes the m_60795_ check, so builders always get a usable base.
     */
    private static BlockState safePick(BlockPicker picker, int x, int y, int z) {
        BlockState picked = picker != null ? picker.pickBaseBlock(x, y, z) : null;
        return picked == null || picked.m_60795_() ? Blocks.f_50069_.m_49966_() : picked;
    }

    /**
     * Uses the stair variant of base's block, or the full-block form when none is found. Each
     * property is set only if the stair's state has it, and the half is always BOTTOM.
     */
    private static BlockState makeStairOrBase(BlockState base, Direction facing, StairsShape shape) {
        Block stair = BlockVariantResolver.findStair(base.m_60734_());
        if (stair == null) return makeFullOrBase(base);
        BlockState st = stair.m_49966_();
        if (st.m_61138_(BlockStateProperties.f_61374_)) st = st.m_61124_(BlockStateProperties.f_61374_, facing);
        if (st.m_61138_(BlockStateProperties.f_61402_)) st = st.m_61124_(BlockStateProperties.f_61402_, Half.BOTTOM);
        if (st.m_61138_(BlockStateProperties.f_61398_)) st = st.m_61124_(BlockStateProperties.f_61398_, shape);
        return st;
    }

    /**
     * Bottom slab of base's block, or its full-block form when no slab is found.
     */
    private static BlockState makeBottomSlabOrBase(BlockState base) {
        Block slab = BlockVariantResolver.findSlab(base.m_60734_());
        if (slab == null) return makeFullOrBase(base);
        BlockState st = slab.m_49966_();
        if (st.m_61138_(BlockStateProperties.f_61397_)) st = st.m_61124_(BlockStateProperties.f_61397_, SlabType.BOTTOM);
        return st;
    }

    /**
     * base is returned unchanged, keeping its properties, unless the resolver finds a different
     * full block; that block comes in its default state.
     */
    private static BlockState makeFullOrBase(BlockState base) {
        Block full = BlockVariantResolver.findFullBlock(base.m_60734_());
        return full == null || full == base.m_60734_() ? base : full.m_49966_();
    }

    /**
     * Sole writer to the map. It drops positions outside a given volume (null means no clipping)
     * and null or m_60795_ states, and overwrites any earlier entry at the same position.
     */
    private static void putIfInside(Map<Long, BlockState> map, VoxelVolume volume, int x, int y, int z, BlockState state) {
        if (volume != null && !volume.isInside(x, y, z)) return;
        if (state == null || state.m_60795_()) return;
        map.put(VoxelPos.pack(x, y, z), state);
    }
}
