/*
 * Draws a voxel volume as a 3D viewport inside a GUI. renderViewport builds the view transform
 * (screen offset, a scale fitted to the largest dimension, pitch, yaw, then a pivot at the
 * volume's horizontal center) and then draws, in order: grid and active-layer cage, the stored
 * voxels, the floating selection with its bounds, the marquee, and finally the active tool's
 * preview and stage guides. Block geometry is queued into the game's shared buffer source, and
 * line overlays go through emitBoxEdges and drawGridLine into a buffer opened by
 * VersionCompat.beginDebugLines and closed by endDebugLines. Two static per-block caches keep item
 * stacks and baked models across frames until clearModelCache empties them.
 */
package com.example.blockfinder.architect.engine;

import com.example.blockfinder.architect.model.VoxelPos;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.selection.CadSelectionManager;
import com.example.blockfinder.architect.tools.PrimitiveGenerator;
import com.example.blockfinder.architect.tools.ToolManager;
import com.example.blockfinder.architect.tools.VoxelTool;
import com.example.blockfinder.platform.VersionCompat;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 3D viewport renderer.
 *
 * World space equals voxel space; the camera pivots around the horizontal center of the volume.
 */
public class ArchitectRenderer {
    /**
     * Key and fill directions are handed to setShaderLights on every viewport draw; they are
     * normalized once when the class loads.
     */
    private static final Vector3f STUDIO_KEY_LIGHT = new Vector3f(-0.20f, -0.40f, 0.85f).normalize();
    private static final Vector3f STUDIO_FILL_LIGHT = new Vector3f(0.30f, -0.20f, 0.90f).normalize();

    /**
     * Baked models keyed by Block alone, filled lazily by computeIfAbsent and kept across frames
     * and calls until clearModelCache, so every state of a block shares one model and orientation
     * differences come only from applyFallbackRotation.
     */
    private static final Map<Block, BakedModel> MODEL_CACHE = new HashMap<>();
    /**
     * One item stack per block, created on first use and reused for every draw of that block, both
     * for model lookup and for item rendering.
     */
    private static final Map<Block, ItemStack> STACK_CACHE = new HashMap<>();

    /**
     * Empties both caches together; each entry is rebuilt on its next use, so the only cost is the
     * first draw after clearing.
     */
    public static void clearModelCache() {
        MODEL_CACHE.clear();
        STACK_CACHE.clear();
    }

    private static ItemStack getCachedStack(Block block) {
        // ItemStack::new receives the Block as its item source, so the cached stack has a count of
        // one.
        return STACK_CACHE.computeIfAbsent(block, ItemStack::new);
    }

    private static void drawGridLine(BufferBuilder buffer, Matrix4f mat,
                                     float x1, float y1, float z1, float x2, float y2, float z2,
                                     float r, float g, float b, float a) {
        // Every line vertex pair in this class passes through this one forwarding call to
        // VersionCompat.addLine.
        VersionCompat.addLine(buffer, mat, x1, y1, z1, x2, y2, z2, r, g, b, a);
    }

    /**
     * Draw the 12 edges of an AABB. Works for both the grid cage and generic overlays
     * (active-layer cap, marquee preview, selection bounds).
     */
    private static void emitBoxEdges(BufferBuilder buffer,
                                     Matrix4f mat,
                                     float x1, float y1, float z1, float x2, float y2, float z2,
                                     float r, float g, float b, float a) {
        // Bottom rectangle at y1, walking the four corners in order; callers give the minimum and
        // maximum corners, and voxel callers pass max = min + 1, so voxel (2,3,4) gives the box
        // (2,3,4) to (3,4,5).
        drawGridLine(buffer, mat, x1, y1, z1, x2, y1, z1, r, g, b, a);
        drawGridLine(buffer, mat, x2, y1, z1, x2, y1, z2, r, g, b, a);
        drawGridLine(buffer, mat, x2, y1, z2, x1, y1, z2, r, g, b, a);
        drawGridLine(buffer, mat, x1, y1, z2, x1, y1, z1, r, g, b, a);

        // Top rectangle at y2, same corner order as the bottom one.
        drawGridLine(buffer, mat, x1, y2, z1, x2, y2, z1, r, g, b, a);
        drawGridLine(buffer, mat, x2, y2, z1, x2, y2, z2, r, g, b, a);
        drawGridLine(buffer, mat, x2, y2, z2, x1, y2, z2, r, g, b, a);
        drawGridLine(buffer, mat, x1, y2, z2, x1, y2, z1, r, g, b, a);

        // Four vertical edges joining matching corners of the two rectangles, for twelve lines in
        // all.
        drawGridLine(buffer, mat, x1, y1, z1, x1, y2, z1, r, g, b, a);
        drawGridLine(buffer, mat, x2, y1, z1, x2, y2, z1, r, g, b, a);
        drawGridLine(buffer, mat, x2, y1, z2, x2, y2, z2, r, g, b, a);
        drawGridLine(buffer, mat, x1, y1, z2, x1, y2, z2, r, g, b, a);
    }

    /**
     * Draws the floor grid and the outer cage into one line buffer; for a 16 x 8 x 16 volume that
     * is 17 lines along X, 17 along Z and 12 cage edges, all in voxel coordinates under the pose
     * set up by renderViewport.
     */
    public static void renderBlenderGrid(PoseStack pose, int sx, int sy, int sz, int gridElevationY) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        // Of the line passes in this class, only the grid sets the depth mask explicitly; the
        // others keep whatever state they find.
        RenderSystem.depthMask(true);

        BufferBuilder buffer = VersionCompat.beginDebugLines();
        // Lines are transformed by the pose matrix as it stands at the call, which inside
        // renderViewport already includes scale, rotation and the pivot shift.
        Matrix4f mat = pose.m_85850_().m_252922_();

        // The grid plane height comes from gridElevationY, not from the volume, while the cage
        // below always spans y = 0 to sy.
        float y = gridElevationY;
        float r = 0.32f, g = 0.38f, b = 0.46f, a = 0.45f;
        // The z == 0 line uses the X-axis colours; the Z-axis line drawn at x == 0 uses the
        // zr/zg/zb colours but reuses xa for its alpha because there is no separate Z alpha.
        float xr = 0.90f, xg = 0.25f, xb = 0.25f, xa = 0.90f;
        float zr = 0.20f, zg = 0.75f, zb = 0.95f;

        // The loop bound is inclusive so the far edge at z = sz is drawn; each line runs the full
        // width from x = 0 to sx.
        for (int z = 0; z <= sz; z++) {
            boolean axis = (z == 0);
            float rr = axis ? xr : r, gg = axis ? xg : g, bb = axis ? xb : b, aa = axis ? xa : a;
            drawGridLine(buffer, mat, 0, y, z, sx, y, z, rr, gg, bb, aa);
        }
        // Lines along Z at each integer x, again inclusive so a width of 16 yields 17 lines.
        for (int x = 0; x <= sx; x++) {
            boolean axis = (x == 0);
            float rr = axis ? zr : r, gg = axis ? zg : g, bb = axis ? zb : b, aa = axis ? xa : a;
            drawGridLine(buffer, mat, x, y, 0, x, y, sz, rr, gg, bb, aa);
        }

        // Studio cage: 12 edges of the full build box in translucent dark lines.
        float cr = 0.22f, cg = 0.26f, cb = 0.35f, ca = 0.25f;
        // The cage always uses the full volume size from the origin, independent of the grid
        // elevation.
        emitBoxEdges(buffer, mat, 0, 0, 0, sx, sy, sz, cr, cg, cb, ca);

        // true is passed because the two loops run at least once and the cage always adds edges,
        // so this buffer is never empty.
        VersionCompat.endDebugLines(buffer, true);
    }

    /** Thin wireframe cage for layers, staging, and selection bounds. */
    public static void renderBoxWireframe(PoseStack pose, float ax, float ay, float az, float bx, float by, float bz,
                                          float r, float g, float b, float a) {
        // Takes raw corner coordinates with no +1 added, so callers that hold inclusive voxel
        // bounds add one to the maximum corner themselves.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        BufferBuilder buffer = VersionCompat.beginDebugLines();
        Matrix4f mat = pose.m_85850_().m_252922_();
        emitBoxEdges(buffer, mat, ax, ay, az, bx, by, bz, r, g, b, a);
        VersionCompat.endDebugLines(buffer, true);
    }

    /**
     * Per-block wireframes for the given voxels, skipping those above the active layer.
     */
    public static void renderBatchBlockWireframes(PoseStack pose, List<VoxelVolume.VoxelEntry> voxels,
                                                  int activeLayerY, float r, float g, float b, float a) {
        // Null or empty input returns before any render state is touched or a buffer is opened.
        if (voxels == null || voxels.isEmpty()) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        BufferBuilder buffer = VersionCompat.beginDebugLines();
        Matrix4f mat = pose.m_85850_().m_252922_();
        // any records whether a single box was emitted and is passed to endDebugLines, so a batch
        // whose voxels are all skipped is reported as empty.
        boolean any = false;
        for (var entry : voxels) {
            // A negative activeLayerY means no layer limit; with activeLayerY = 3 a voxel at y = 3
            // is outlined and one at y = 4 is skipped.
            if (activeLayerY >= 0 && entry.y > activeLayerY) continue;
            float x = entry.x, y = entry.y, z = entry.z;
            emitBoxEdges(buffer, mat, x, y, z, x + 1, y + 1, z + 1, r, g, b, a);
            any = true;
        }
        VersionCompat.endDebugLines(buffer, any);
    }

    /** Per-voxel wireframe outlines for a coordinate list, skipping voxels outside the volume. */
    public static void renderBatchCoordsWireframes(PoseStack pose, List<int[]> coords, VoxelVolume volume,
                                                   float r, float g, float b, float a) {
        if (coords == null || coords.isEmpty()) return;
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        BufferBuilder buffer = VersionCompat.beginDebugLines();
        Matrix4f mat = pose.m_85850_().m_252922_();
        boolean any = false;
        for (int[] p : coords) {
            // A null volume turns the bounds check off; each array is read as x, y, z from its
            // first three elements.
            if (volume != null && !volume.isInside(p[0], p[1], p[2])) continue;
            float x = p[0], y = p[1], z = p[2];
            emitBoxEdges(buffer, mat, x, y, z, x + 1, y + 1, z + 1, r, g, b, a);
            any = true;
        }
        VersionCompat.endDebugLines(buffer, any);
    }

    /** For large previews, keeps only in-volume voxels with at least one exposed neighbour. */
    private static List<int[]> filterVisiblePreviewShell(List<int[]> previewVoxels,
                                                         VoxelVolume volume) {
        // Lists of 512 entries or fewer are returned as the same list, unfiltered and including
        // out-of-volume entries, so callers still check isInside when drawing.
        if (previewVoxels.size() <= 512) return previewVoxels;
        // Only in-volume voxels are added, keyed by VoxelPos.pack, so a voxel counts as covered
        // only by in-volume neighbours that are part of the same preview.
        Set<Long> packedSet = new HashSet<>(previewVoxels.size() * 2);
        for (int[] p : previewVoxels) if (volume.isInside(p[0], p[1], p[2])) packedSet.add(VoxelPos.pack(p[0], p[1], p[2]));
        // The 4096 cap only limits the starting capacity; the list still grows if more shell
        // voxels are found.
        List<int[]> shell = new ArrayList<>(Math.min(previewVoxels.size(), 4096));
        for (int[] p : previewVoxels) {
            int x = p[0], y = p[1], z = p[2];
            if (!volume.isInside(x, y, z)) continue;
            // A voxel is dropped only when all six face neighbours are in the set; for a solid 10
            // x 10 x 10 block preview of 1000 voxels the 8 x 8 x 8 = 512 inner ones are dropped
            // and 488 surface voxels remain.
            boolean internal = packedSet.contains(VoxelPos.pack(x + 1, y, z))
                    && packedSet.contains(VoxelPos.pack(x - 1, y, z))
                    && packedSet.contains(VoxelPos.pack(x, y + 1, z))
                    && packedSet.contains(VoxelPos.pack(x, y - 1, z))
                    && packedSet.contains(VoxelPos.pack(x, y, z + 1))
                    && packedSet.contains(VoxelPos.pack(x, y, z - 1));
            if (!internal) shell.add(p);
        }
        return shell;
    }

    /**
     * Rotates the pose about the vertical axis for the item render path; the first property the
     * state has wins, and callers translate to the voxel center first so the turn happens about
     * that center. For f_61390_ each step is 22.5 degrees, so a value of 4 turns by -90 degrees
     * around Axis.f_252436_; for f_61374_ and f_61372_ the angle is the negated m_122435_ of the
     * direction, and the f_61372_ case only turns when m_122434_().m_122479_() is true.
     */
    private static void applyFallbackRotation(PoseStack pose, BlockState state) {
        // A null state leaves the pose unrotated.
        if (state == null) return;
        if (state.m_61138_(BlockStateProperties.f_61390_)) {
            int rot16 = state.m_61143_(BlockStateProperties.f_61390_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-(rot16 * 22.5f)));
        } else if (state.m_61138_(BlockStateProperties.f_61374_)) {
            Direction dir = state.m_61143_(BlockStateProperties.f_61374_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-dir.m_122435_()));
        } else if (state.m_61138_(BlockStateProperties.f_61372_)) {
            Direction dir = state.m_61143_(BlockStateProperties.f_61372_);
            if (dir.m_122434_().m_122479_()) pose.m_252781_(Axis.f_252436_.m_252977_(-dir.m_122435_()));
        }
    }

    /**
     * Same shell filtering as filterVisiblePreviewShell, but a placement counts as covering its
     * neighbours only if its state has neither f_61398_ nor f_61397_. Because the internal test
     * also requires the placement itself to be in solidSet, placements with either property are
     * always kept.
     */
    private static List<PrimitiveGenerator.VoxelPlacement> filterVisiblePlacements(
            List<PrimitiveGenerator.VoxelPlacement> placements,
            VoxelVolume volume) {
        // At or below 512 placements the same list comes back unfiltered, which is why the drawing
        // loop rechecks isInside.
        if (placements.size() <= 512) return placements;
        Set<Long> solidSet = new HashSet<>(placements.size() * 2);
        for (var vp : placements) {
            if (volume.isInside(vp.x, vp.y, vp.z)
                    && !vp.state.m_61138_(BlockStateProperties.f_61398_)
                    && !vp.state.m_61138_(BlockStateProperties.f_61397_)) {
                solidSet.add(VoxelPos.pack(vp.x, vp.y, vp.z));
            }
        }
        List<PrimitiveGenerator.VoxelPlacement> visible = new ArrayList<>(Math.min(placements.size(), 4096));
        for (var vp : placements) {
            int x = vp.x, y = vp.y, z = vp.z;
            if (!volume.isInside(x, y, z)) continue;
            // The self check comes first, so a placement excluded from solidSet is kept even when
            // all six neighbours are present.
            boolean internal = solidSet.contains(VoxelPos.pack(x, y, z))
                    && solidSet.contains(VoxelPos.pack(x + 1, y, z))
                    && solidSet.contains(VoxelPos.pack(x - 1, y, z))
                    && solidSet.contains(VoxelPos.pack(x, y + 1, z))
                    && solidSet.contains(VoxelPos.pack(x, y - 1, z))
                    && solidSet.contains(VoxelPos.pack(x, y, z + 1))
                    && solidSet.contains(VoxelPos.pack(x, y, z - 1));
            if (!internal) visible.add(vp);
        }
        return visible;
    }

    /**
     * Convenience overload with no layer limit (-1) and no palette.
     */
    public static void renderViewport(GuiGraphics guiGraphics, VoxelVolume volume,
                                      ToolManager toolManager,
                                      CadSelectionManager selectionManager,
                                      VoxelHitResult hitResult,
                                      int centerX, int centerY, float yaw, float pitch, float zoom, float panX, float panY,
                                      boolean showGrid, int gridElevationY, BlockState activeBrushState, boolean blockWireframe) {
        renderViewport(guiGraphics, volume, toolManager, selectionManager, hitResult,
                centerX, centerY, yaw, pitch, zoom, panX, panY,
                showGrid, gridElevationY, activeBrushState, blockWireframe, -1, null);
    }

    /**
     * Convenience overload that adds a layer limit but passes no palette.
     */
    public static void renderViewport(GuiGraphics guiGraphics, VoxelVolume volume,
                                      ToolManager toolManager,
                                      CadSelectionManager selectionManager,
                                      VoxelHitResult hitResult,
                                      int centerX, int centerY, float yaw, float pitch, float zoom, float panX, float panY,
                                      boolean showGrid, int gridElevationY, BlockState activeBrushState, boolean blockWireframe,
                                      int activeLayerY) {
        renderViewport(guiGraphics, volume, toolManager, selectionManager, hitResult,
                centerX, centerY, yaw, pitch, zoom, panX, panY,
                showGrid, gridElevationY, activeBrushState, blockWireframe, activeLayerY, null);
    }

    /**
     * Draws the whole viewport; activeLayerY below zero disables layer clipping, and
     * activePaletteStates is only passed on to the primitive preview.
     */
    public static void renderViewport(GuiGraphics guiGraphics, VoxelVolume volume,
                                      ToolManager toolManager,
                                      CadSelectionManager selectionManager,
                                      VoxelHitResult hitResult,
                                      int centerX, int centerY, float yaw, float pitch, float zoom, float panX, float panY,
                                      boolean showGrid, int gridElevationY, BlockState activeBrushState, boolean blockWireframe,
                                      int activeLayerY, List<BlockState> activePaletteStates) {
        // A null volume draws nothing and leaves the pose untouched, since this return comes
        // before the first m_85836_.
        if (volume == null) return;

        int sx = volume.getSizeX();
        int sy = volume.getSizeY();
        int sz = volume.getSizeZ();
        // The largest dimension drives the fit scale so the longest side keeps the same on-screen
        // size whatever the volume's shape.
        int maxDim = Math.max(sx, Math.max(sy, sz));

        Minecraft mc = Minecraft.m_91087_();
        ItemRenderer itemRenderer = mc.m_91291_();
        MultiBufferSource.BufferSource bufferSource = mc.m_91269_().m_110104_();

        PoseStack pose = guiGraphics.m_280168_();
        // This m_85836_ is balanced by an m_85849_ on both later exits, the early return after the
        // preview check and the end of the method.
        pose.m_85836_();

        // Screen placement with a fixed depth offset.
        pose.m_252880_(centerX + panX, centerY + panY, 300.0f);

        // Scale to fit the volume (Y flipped for screen space), then pitch around X and yaw around Y.
        float baseScale = 100.0f / maxDim;
        // With maxDim 50 and zoom 1 each voxel spans 2 GUI units; the negative Y factor makes
        // higher voxels appear higher on screen.
        pose.m_85841_(baseScale * zoom, -baseScale * zoom, baseScale * zoom);
        // Vertices take these steps in reverse order: after the pivot shift they are turned by yaw
        // around the model's own vertical axis and then tilted by pitch, so pitch always tilts
        // relative to the screen.
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));

        // Studio-style key/fill lighting.
        RenderSystem.enableDepthTest();
        // These lights stay set until Lighting.m_84930_ is called on either exit path after the
        // last flush.
        RenderSystem.setShaderLights(STUDIO_KEY_LIGHT, STUDIO_FILL_LIGHT);

        // The horizontal center of the volume is the pivot.
        float cx = sx / 2.0f;
        float cy = 0.0f; // Not centered on Y so the floor stays at Y=0.
        float cz = sz / 2.0f;
        // Applied to vertices before yaw and pitch, so for a 16 x 8 x 16 volume the rotation
        // pivots on (8, 0, 8).
        pose.m_252880_(-cx, -cy, -cz);

        // Drawn before any blocks, so the grid comes first on each frame.
        if (showGrid) renderBlenderGrid(pose, sx, sy, sz, gridElevationY);

        // Outline the active layer.
        if (activeLayerY >= 0 && activeLayerY < sy) {
            // A one-block-thick cage around the whole layer, drawn only when the layer index lies
            // within 0 to sy - 1.
            renderBoxWireframe(pose, 0, activeLayerY, 0, sx, activeLayerY + 1.0f, sz, 0.0f, 0.90f, 1.0f, 0.45f);
        }

        // The same list is reused by the per-block wireframe pass so both passes cover identical
        // voxels.
        List<VoxelVolume.VoxelEntry> visibleList = volume.getVisibleVoxels(activeLayerY);
        final var blockRenderer = mc.m_91289_();
        // A zero timestamp signals that no animation is running and lets the loop skip every
        // PlacementAnimator lookup.
        final long animNow = PlacementAnimator.hasActiveAnimations()
                ? System.currentTimeMillis() : 0L;
        for (var entry : visibleList) {
            // Entries above the active layer are skipped here as well, keeping this loop
            // consistent with renderBatchBlockWireframes.
            if (activeLayerY >= 0 && entry.y > activeLayerY) continue;
            Block block = entry.state.m_60734_();
            if (block == Blocks.f_50016_) continue;

            // Placement pop animation, scaled through the block's center.
            float animScale = animNow == 0L ? 1f
                    : PlacementAnimator
                    .getScale(entry.x, entry.y, entry.z, animNow);

            // Model blocks render through the block renderer at their own voxel coordinate.
            if (entry.state.m_60799_() == RenderShape.MODEL) {
                pose.m_85836_();
                if (animScale != 1f) {
                    // Translate to the center, scale, then step back half a unit in scaled space;
                    // with a scale of 0.5 the block covers x + 0.25 to x + 0.75 and stays centered
                    // in its voxel.
                    pose.m_252880_(entry.x + 0.5f, entry.y + 0.5f, entry.z + 0.5f);
                    pose.m_85841_(animScale, animScale, animScale);
                    pose.m_252880_(-0.5f, -0.5f, -0.5f);
                } else {
                    pose.m_252880_(entry.x, entry.y, entry.z);
                }
                // Any failure is swallowed per block so one bad model does not end the frame, and
                // the m_85849_ after it still runs.
                try {
                    blockRenderer.m_110912_(entry.state, pose, bufferSource,
                            15728880, OverlayTexture.f_118083_);
                } catch (Throwable renderEx) {
                    // Skip a block whose model fails to render.
                }
                // Popping before continue keeps the pose balanced on the model path, which skips
                // the item code below.
                pose.m_85849_();
                continue;
            }

            // Other render shapes use cached item rendering.
            pose.m_85836_();
            // The item path works from the voxel center so that rotation and the pop scale both
            // turn about that point.
            pose.m_252880_(entry.x + 0.5f, entry.y + 0.5f, entry.z + 0.5f);
            applyFallbackRotation(pose, entry.state);
            if (animScale != 1f) pose.m_85841_(animScale, animScale, animScale);
            final ItemStack stack = getCachedStack(block);
            // The model is built once per block from the cached stack via m_174264_ and then
            // reused on every frame.
            BakedModel model = MODEL_CACHE.computeIfAbsent(block, b -> itemRenderer.m_174264_(stack, null, null, 0));
            try {
                itemRenderer.m_115143_(stack, ItemDisplayContext.NONE, false, pose, bufferSource, 15728880, OverlayTexture.f_118083_, model);
            } catch (Throwable ignored) {}
            pose.m_85849_();
        }

        // Per-block wireframes reuse the same visible voxel list.
        if (blockWireframe) {
            // Block geometry queued so far is flushed through m_109911_ before each line pass in
            // this method, with any failure ignored.
            try { bufferSource.m_109911_(); } catch (Throwable ignored) {}
            renderBatchBlockWireframes(pose, visibleList, activeLayerY, 0.95f, 0.72f, 0.22f, 0.75f);
        }

        // Floating-selection ghost exactly at the offset position.
        if (selectionManager != null && selectionManager.hasSelection()) {
            // Stack and model for Blocks.f_50204_, drawn over every floating voxel as the ghost
            // overlay.
            final ItemStack selStack = getCachedStack(Blocks.f_50204_);
            final BakedModel selModel = MODEL_CACHE.computeIfAbsent(Blocks.f_50204_, b -> itemRenderer.m_174264_(selStack, null, null, 0));

            int offX = selectionManager.getOffsetX();
            int offY = selectionManager.getOffsetY();
            int offZ = selectionManager.getOffsetZ();

            Map<Long, BlockState> floating = selectionManager.getFloatingVoxels();
            for (Map.Entry<Long, BlockState> entry : floating.entrySet()) {
                // Keys are unpacked with CadSelectionManager's own unpack methods and shifted by
                // the current offset, so the ghost follows the drag position.
                int sx2 = CadSelectionManager.unpackX(entry.getKey()) + offX;
                int sy2 = CadSelectionManager.unpackY(entry.getKey()) + offY;
                int sz2 = CadSelectionManager.unpackZ(entry.getKey()) + offZ;

                BlockState st = entry.getValue();
                Block blk = st.m_60734_();
                // States whose block is f_50016_ draw no block, but still get the ghost overlay
                // below.
                if (blk != Blocks.f_50016_) {
                    if (st.m_60799_() == RenderShape.MODEL) {
                        pose.m_85836_();
                        pose.m_252880_(sx2, sy2, sz2);
                        try {
                            blockRenderer.m_110912_(st, pose, bufferSource, 15728880, OverlayTexture.f_118083_);
                        } catch (Throwable ignored) {}
                        pose.m_85849_();
                    } else {
                        pose.m_85836_();
                        pose.m_252880_(sx2 + 0.5f, sy2 + 0.5f, sz2 + 0.5f);
                        applyFallbackRotation(pose, st);
                        final ItemStack bStack = getCachedStack(blk);
                        BakedModel bModel = MODEL_CACHE.computeIfAbsent(blk, b -> itemRenderer.m_174264_(bStack, null, null, 0));
                        try {
                            itemRenderer.m_115143_(bStack, ItemDisplayContext.NONE, false, pose, bufferSource, 15728880, OverlayTexture.f_118083_, bModel);
                        } catch (Throwable ignored) {}
                        pose.m_85849_();
                    }
                }

                // Ghost overlay only for selections of up to 2048 voxels.
                if (floating.size() <= 2048) {
                    pose.m_85836_();
                    pose.m_252880_(sx2 + 0.5f, sy2 + 0.5f, sz2 + 0.5f);
                    try {
                        itemRenderer.m_115143_(selStack, ItemDisplayContext.NONE, false, pose, bufferSource, 15728880, OverlayTexture.f_118083_, selModel);
                    } catch (Throwable ignored) {}
                    pose.m_85849_();
                }
            }

            // Selection bounding cage.
            int[] sb = selectionManager.getBoundingBox();
            if (sb != null) {
                try { bufferSource.m_109911_(); } catch (Throwable ignored) {}
                float wx1 = sb[0], wy1 = sb[1], wz1 = sb[2];
                float wx2 = sb[3] + 1.0f, wy2 = sb[4] + 1.0f, wz2 = sb[5] + 1.0f;
                renderBoxWireframe(pose, wx1, wy1, wz1, wx2, wy2, wz2, 1.0f, 0.85f, 0.20f, 0.95f);
            }
        }

        // The marquee cage is checked separately from hasSelection, so it draws even with nothing
        // selected yet.
        if (selectionManager != null && selectionManager.isMarquee3DDragging()) {
            int[] mb = selectionManager.getMarquee3DBounds();
            if (mb != null) {
                try { bufferSource.m_109911_(); } catch (Throwable ignored) {}
                renderBoxWireframe(pose, mb[0], mb[1], mb[2], mb[3] + 1.0f, mb[4] + 1.0f, mb[5] + 1.0f,
                        1.0f, 0.85f, 0.20f, 0.95f);
            }
        }

        boolean hasActiveStage = toolManager != null && toolManager.hasActiveStagePreview();
        // Ends early with no tool manager, with the SELECT tool, or when there is neither a staged
        // preview nor a hit; stage guides are then skipped too, and the cleanup mirrors the end of
        // the method.
        if (toolManager == null || toolManager.getActiveTool() == VoxelTool.SELECT || (!hasActiveStage && (hitResult == null || !hitResult.isHit()))) {
            try { bufferSource.m_109911_(); } catch (Throwable ignored) {}
            Lighting.m_84930_();
            RenderSystem.disableDepthTest();
            pose.m_85849_();
            return;
        }

        if (toolManager.getActiveTool() == VoxelTool.PRIMITIVE) {
            List<PrimitiveGenerator.VoxelPlacement> placements =
                    toolManager.getPreviewPlacements(hitResult, activeBrushState, activePaletteStates, volume);
            try { bufferSource.m_109911_(); } catch (Throwable ignored) {}

            if (!placements.isEmpty()) {
                List<PrimitiveGenerator.VoxelPlacement> textureShell =
                        filterVisiblePlacements(placements, volume);

                // Preview blocks go through an alpha-wrapped view of the same buffer source at
                // 0.65 opacity, with blending enabled for them.
                MultiBufferSource alphaBuffer = VersionCompat.createAlphaBufferSource(bufferSource, 0.65f);
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();

                for (var vp : textureShell) {
                    // Needed because filterVisiblePlacements returns the raw list for 512
                    // placements or fewer.
                    if (!volume.isInside(vp.x, vp.y, vp.z)) continue;
                    BlockState st = vp.state;
                    if (st.m_60799_() == RenderShape.MODEL) {
                        pose.m_85836_();
                        pose.m_252880_(vp.x, vp.y, vp.z);
                        try { blockRenderer.m_110912_(st, pose, alphaBuffer, 15728880, OverlayTexture.f_118083_); }
                        catch (Throwable ignored) {}
                        pose.m_85849_();
                    } else {
                        pose.m_85836_();
                        pose.m_252880_(vp.x + 0.5f, vp.y + 0.5f, vp.z + 0.5f);
                        applyFallbackRotation(pose, st);
                        final ItemStack bStack = getCachedStack(st.m_60734_());
                        BakedModel bModel = MODEL_CACHE.computeIfAbsent(st.m_60734_(), b -> itemRenderer.m_174264_(bStack, null, null, 0));
                        try { itemRenderer.m_115143_(bStack, ItemDisplayContext.NONE, false, pose, alphaBuffer, 15728880, OverlayTexture.f_118083_, bModel); }
                        catch (Throwable ignored) {}
                        pose.m_85849_();
                    }
                }

                // The wrapped buffer's geometry is submitted through m_109912_ with
                // RenderType.m_110466_ before the full flush, so the translucent preview is drawn
                // before the anchor line pass.
                try {
                    bufferSource.m_109912_(RenderType.m_110466_());
                    bufferSource.m_109911_();
                } catch (Throwable ignored) {}

                // Without a staged preview the first placement is treated as the anchor and gets
                // its own cyan one-voxel cage.
                if (!hasActiveStage) {
                    var anchor = placements.get(0);
                    renderBoxWireframe(pose, anchor.x, anchor.y, anchor.z, anchor.x + 1, anchor.y + 1, anchor.z + 1,
                            0.0f, 0.95f, 1.0f, 0.95f);
                }
            }
        } else {
            // Non-primitive tools preview plain coordinates; carving and box-spray flags change
            // both the preview block and the wire colour.
            List<int[]> previewVoxels = toolManager.getPreviewVoxels(hitResult, volume);
            boolean isCarving = toolManager.isPreviewCarving();
            boolean isBoxSpray = toolManager.isPreviewBoxSpray();
            if (!previewVoxels.isEmpty()) {
                List<int[]> renderablePreview = filterVisiblePreviewShell(previewVoxels, volume);
                Block previewBlock;
                // Order matters: erasing or carving is tested first, so a carving pencil shows
                // f_50214_, and a pencil with no brush state falls back to f_50147_.
                if (toolManager.getActiveTool() == VoxelTool.ERASER || isCarving) previewBlock = Blocks.f_50214_;
                else if (toolManager.getActiveTool() == VoxelTool.PENCIL) previewBlock = activeBrushState != null ? activeBrushState.m_60734_() : Blocks.f_50147_;
                else if (toolManager.getActiveTool() == VoxelTool.BRUSH || isBoxSpray) previewBlock = Blocks.f_50204_;
                else previewBlock = Blocks.f_50209_;

                // A pencil whose brush state has the MODEL shape is previewed with that exact
                // state through the block renderer at the voxel corner, so its orientation comes
                // from the state itself.
                if (toolManager.getActiveTool() == VoxelTool.PENCIL && activeBrushState != null && activeBrushState.m_60799_() == RenderShape.MODEL) {
                    for (int[] pos : renderablePreview) {
                        if (volume.isInside(pos[0], pos[1], pos[2])) {
                            pose.m_85836_();
                            pose.m_252880_(pos[0], pos[1], pos[2]);
                            try { blockRenderer.m_110912_(activeBrushState, pose, bufferSource, 15728880, OverlayTexture.f_118083_); }
                            catch (Throwable ignored) {}
                            pose.m_85849_();
                        }
                    }
                } else {
                    // Only the pencil applies the brush state's rotation; the fixed preview blocks
                    // of the other tools are drawn unrotated.
                    boolean rotatePencilFallback = toolManager.getActiveTool() == VoxelTool.PENCIL && activeBrushState != null;
                    final ItemStack previewStack = getCachedStack(previewBlock);
                    BakedModel previewModel = MODEL_CACHE.computeIfAbsent(previewBlock, b -> itemRenderer.m_174264_(previewStack, null, null, 0));
                    for (int[] pos : renderablePreview) {
                        if (volume.isInside(pos[0], pos[1], pos[2])) {
                            pose.m_85836_();
                            pose.m_252880_(pos[0] + 0.5f, pos[1] + 0.5f, pos[2] + 0.5f);
                            if (rotatePencilFallback) applyFallbackRotation(pose, activeBrushState);
                            try { itemRenderer.m_115143_(previewStack, ItemDisplayContext.NONE, false, pose, bufferSource, 15728880, OverlayTexture.f_118083_, previewModel); }
                            catch (Throwable ignored) {}
                            pose.m_85849_();
                        }
                    }
                }
                try { bufferSource.m_109911_(); } catch (Throwable ignored) {}
                // Red for erase or carve, yellow for box spray and cyan otherwise; the red case
                // wins when carving and box spray are both set.
                boolean isRedWire = (toolManager.getActiveTool() == VoxelTool.ERASER || isCarving);
                float wr = isRedWire ? 1.0f : (isBoxSpray ? 1.0f : 0.0f);
                float wg = isRedWire ? 0.22f : (isBoxSpray ? 0.80f : 0.95f);
                float wb = isRedWire ? 0.22f : (isBoxSpray ? 0.15f : 1.0f);
                // Outlines use the shell list, so large previews show wires only on their outer
                // surface.
                renderBatchCoordsWireframes(pose, renderablePreview, volume, wr, wg, wb, 0.95f);
            } else {
                // The flush still runs when the preview is empty so the state matches the
                // non-empty path.
                try { bufferSource.m_109911_(); } catch (Throwable ignored) {}
            }
        }

        // Guides go last so they are drawn after the preview blocks and wires.
        if (hasActiveStage) renderActiveStageGuides(pose, toolManager, volume);

        // Final flush, then lighting reset, depth test off and the pop that matches the m_85836_
        // at the start.
        try { bufferSource.m_109911_(); } catch (Throwable ignored) {}

        Lighting.m_84930_();
        RenderSystem.disableDepthTest();
        pose.m_85849_();
    }

    /**
     * Guide lines for staged box tools (cage, gable ridge, extrusion rail, snap vector) and push/pull.
     */
    private static void renderActiveStageGuides(PoseStack pose,
                                                ToolManager toolManager,
                                                VoxelVolume volume) {
        // All guides share one line buffer; any reports to endDebugLines whether a cage or
        // push/pull line was emitted.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        BufferBuilder buffer = VersionCompat.beginDebugLines();
        Matrix4f mat = pose.m_85850_().m_252922_();
        boolean any = false;

        if (toolManager.getBoxStage() != ToolManager.BoxStage.IDLE) {
            // Bounds may be null while staging, in which case no cage, ridge or rail is drawn;
            // otherwise they are inclusive voxel bounds like the selection box.
            int[] b = toolManager.getActiveBoxBounds(volume);
            if (b != null) {
                boolean spray = toolManager.isBoxStageIsSpray();
                float cr = spray ? 1.0f : 0.0f;
                float cg = spray ? 0.80f : 0.95f;
                float cb = spray ? 0.18f : 1.0f;
                // Primitive stages use a fainter cage so the translucent primitive preview inside
                // stays readable.
                float cageAlpha = toolManager.isBoxStageIsPrimitive() ? 0.55f : 0.95f;
                emitBoxEdges(buffer, mat, b[0], b[1], b[2], b[3] + 1, b[4] + 1, b[5] + 1, cr, cg, cb, cageAlpha);
                any = true;

                if (toolManager.isBoxStageIsPrimitive()
                        && toolManager.getPrimitiveType() == PrimitiveGenerator.PrimitiveType.GABLE_ROOF) {
                    // Ridge line just above the top of the gable box.
                    float ridgeY = b[4] + 1.04f;
                    if (toolManager.isPrimitiveRidgeAlongX()) {
                        // Mid point of the inclusive span: with b[2] = 2 and b[5] = 5 the ridge
                        // sits at z = (2 + 5 + 1) / 2 = 4.0, the center of blocks 2 to 5.
                        float midZ = (b[2] + b[5] + 1) * 0.5f;
                        drawGridLine(buffer, mat, b[0], ridgeY, midZ, b[3] + 1, ridgeY, midZ,
                                1.0f, 0.84f, 0.16f, 0.95f);
                    } else {
                        float midX = (b[0] + b[3] + 1) * 0.5f;
                        drawGridLine(buffer, mat, midX, ridgeY, b[2], midX, ridgeY, b[5] + 1,
                                1.0f, 0.84f, 0.16f, 0.95f);
                    }
                }

                if (toolManager.getBoxStage() == ToolManager.BoxStage.EXTRUDE_HEIGHT) {
                    // Vertical rail with a tick per block showing the extrusion height.
                    float rx = toolManager.getSecondPointX() + 0.5f;
                    float rz = toolManager.getSecondPointZ() + 0.5f;
                    float yBottom = b[1];
                    float yTop = b[4] + 1.0f;
                    drawGridLine(buffer, mat, rx, yBottom, rz, rx, yTop, rz, 1.0f, 0.84f, 0.16f, 1.0f);
                    float tick = 0.22f;
                    // One cross per integer height including the top face; a box from y = 0 to 2
                    // gets ticks at 0, 1, 2 and 3, each made of two 0.44-long lines.
                    for (int y = b[1]; y <= b[4] + 1; y++) {
                        drawGridLine(buffer, mat, rx - tick, y, rz, rx + tick, y, rz, 1.0f, 0.84f, 0.16f, 0.9f);
                        drawGridLine(buffer, mat, rx, y, rz - tick, rx, y, rz + tick, 1.0f, 0.84f, 0.16f, 0.9f);
                    }

                    if (toolManager.isSnapActive()) {
                        // Snap source halo and a dashed line to the extrusion target.
                        int sx = toolManager.getSnapSourceX();
                        int sy = toolManager.getSnapSourceY();
                        int sz = toolManager.getSnapSourceZ();
                        // The halo is outset by 0.02 on every side so it sits just outside the
                        // source voxel's faces.
                        emitBoxEdges(buffer, mat, sx - 0.02f, sy - 0.02f, sz - 0.02f,
                                sx + 1.02f, sy + 1.02f, sz + 1.02f,
                                1.0f, 0.84f, 0.16f, 1.0f);
                        // The dashed vector runs from the top center of the snap source to the
                        // extrusion target's top height on the rail.
                        float x0 = sx + 0.5f, y0 = sy + 1.0f, z0 = sz + 0.5f;
                        float x1 = rx, y1 = toolManager.getExtrudeTargetY() + 1.0f, z1 = rz;
                        emitDashedLine(buffer, mat, x0, y0, z0, x1, y1, z1, 0.35f, 1.0f, 0.84f, 0.16f, 0.95f);
                    }
                }
            }
        }

        // Push/pull preview: a line from the face to the signed depth, with a tick per block.
        if (toolManager.isPushPullActive()) {
            Direction face = toolManager.getPushPullFace();
            int depth = toolManager.getPushPullDepth();
            // The origin is the center of the pushed face: block center plus half a step along the
            // face direction, so origin (3,4,5) with step (0,1,0) gives (3.5, 5.0, 5.5).
            float ox = toolManager.getPushPullOriginX() + 0.5f + face.m_122429_() * 0.5f;
            float oy = toolManager.getPushPullOriginY() + 0.5f + face.m_122430_() * 0.5f;
            float oz = toolManager.getPushPullOriginZ() + 0.5f + face.m_122431_() * 0.5f;
            // The end moves depth whole blocks along the face direction; depth -2 from the example
            // origin ends at y = 3.0, into the solid.
            float ex = ox + face.m_122429_() * depth;
            float ey = oy + face.m_122430_() * depth;
            float ez = oz + face.m_122431_() * depth;
            boolean carving = depth < 0;
            float r = carving ? 1.0f : 0.0f;
            float g = carving ? 0.25f : 0.95f;
            float b = carving ? 0.25f : 1.0f;
            drawGridLine(buffer, mat, ox, oy, oz, ex, ey, ez, r, g, b, 1.0f);

            // steps + 1 ticks, from the origin to the end inclusive; depth 0 gives one tick and a
            // zero-length main line.
            int steps = Math.abs(depth);
            int sign = depth >= 0 ? 1 : -1;
            float tick = 0.20f;
            for (int i = 0; i <= steps; i++) {
                // The face step times i times the sign places tick i exactly i blocks toward the
                // end point.
                float px = ox + face.m_122429_() * i * sign;
                float py = oy + face.m_122430_() * i * sign;
                float pz = oz + face.m_122431_() * i * sign;
                // Ticks are only drawn on axes perpendicular to the face, so each tick is a cross
                // of two lines in the face plane.
                if (face.m_122429_() == 0) drawGridLine(buffer, mat, px - tick, py, pz, px + tick, py, pz, r, g, b, 0.85f);
                if (face.m_122430_() == 0) drawGridLine(buffer, mat, px, py - tick, pz, px, py + tick, pz, r, g, b, 0.85f);
                if (face.m_122431_() == 0) drawGridLine(buffer, mat, px, py, pz - tick, px, py, pz + tick, r, g, b, 0.85f);
            }
            any = true;
        }

        VersionCompat.endDebugLines(buffer, any);
    }

    /** Emit a dashed line as short segments — used for the snap vector. */
    private static void emitDashedLine(BufferBuilder buffer,
                                       Matrix4f mat,
                                       float x1, float y1, float z1,
                                       float x2, float y2, float z2,
                                       float dashLen,
                                       float r, float g, float b, float a) {
        // Dash count is the length divided by twice dashLen, rounded down and at least one, and
        // each dash fills the first half of its period so dashes stretch to fit: length 2.0 with
        // dashLen 0.35 gives 2 dashes covering t 0 to 0.25 and 0.5 to 0.75, each 0.5 long.
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Lines shorter than 0.05 are skipped entirely.
        if (dist < 0.05f) return;
        int segments = Math.max(1, (int) (dist / (dashLen * 2)));
        for (int i = 0; i < segments; i++) {
            float t0 = (float) (i * 2) / (segments * 2);
            float t1 = Math.min(1.0f, (float) (i * 2 + 1) / (segments * 2));
            drawGridLine(buffer, mat,
                    x1 + dx * t0, y1 + dy * t0, z1 + dz * t0,
                    x1 + dx * t1, y1 + dy * t1, z1 + dz * t1,
                    r, g, b, a);
        }
    }

}
