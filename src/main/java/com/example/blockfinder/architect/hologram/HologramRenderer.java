/*
 * Draws the build-assist overlay each frame. It shows ghost blocks for the selected hologram
 * projects and a highlight on the targeted ghost block. It adds bounding boxes with anchor and
 * transform guides, the outline and heading guides of an active world import, and red x-ray boxes
 * around wrongly placed blocks. renderHolograms is the single entry point; it reads shared state
 * from HologramManager and WorldImportManager and calls the private helpers. Geometry is placed
 * relative to the camera by translating the pose to each anchor and restoring it afterwards. Item
 * stacks and models for fallback-rendered blocks sit in static caches keyed by block until
 * clearModelCache empties them.
 */
package com.example.blockfinder.architect.hologram;

import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.platform.VersionCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class HologramRenderer {

    /**
     * Both caches are filled lazily, only by the fallback path for blocks whose render shape is
     * not MODEL, and they live across frames until clearModelCache is called.
     */
    private static final Map<Block, BakedModel> MODEL_CACHE = new HashMap<>();
    private static final Map<Block, ItemStack> STACK_CACHE = new HashMap<>();

    /**
     * Clears both caches together; the next fallback render rebuilds each stack and model on
     * demand.
     */
    public static void clearModelCache() {
        MODEL_CACHE.clear();
        STACK_CACHE.clear();
    }

    private static ItemStack getCachedStack(Block block) {
        return STACK_CACHE.computeIfAbsent(block, ItemStack::new);
    }

    /**
     * Checks three state properties in priority order and applies only the first one present. For
     * the integer property each step is 22.5 degrees, so a value of 4 turns the pose by -90
     * degrees. A state with none of the properties is left unrotated.
     */
    private static void applyFallbackRotation(PoseStack pose, BlockState state) {
        if (state == null) return;
        if (state.m_61138_(BlockStateProperties.f_61390_)) {
            int rot16 = state.m_61143_(BlockStateProperties.f_61390_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-rot16 * 22.5f));
        } else if (state.m_61138_(BlockStateProperties.f_61374_)) {
            Direction dir = state.m_61143_(BlockStateProperties.f_61374_);
            pose.m_252781_(Axis.f_252436_.m_252977_(-dir.m_122435_()));
        } else if (state.m_61138_(BlockStateProperties.f_61372_)) {
            Direction dir = state.m_61143_(BlockStateProperties.f_61372_);
            if (dir.m_122434_().m_122479_()) {
                pose.m_252781_(Axis.f_252436_.m_252977_(-dir.m_122435_()));
            }
        }
    }

    /**
     * Thin wrapper so every line in this class goes through VersionCompat.addLine with one
     * signature.
     */
    private static void drawXrayLine(BufferBuilder buffer, Matrix4f mat,
                                     float x1, float y1, float z1,
                                     float x2, float y2, float z2,
                                     float r, float g, float b, float a) {
        VersionCompat.addLine(buffer, mat, x1, y1, z1, x2, y2, z2, r, g, b, a);
    }

    public static void renderHolograms(PoseStack pose, Vec3 camPos, MultiBufferSource.BufferSource bufferSource, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn, not even the import region, until both client fields checked here are
        // set.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // The import region is drawn before the hologram-active check, so it shows even when no
        // hologram project is active.
        if (WorldImportManager.isActive()) {
            renderImportRegion(pose, camPos, bufferSource);
        }
        if (!HologramManager.isActive()) return;

        BlockRenderDispatcher blockRenderer = mc.m_91289_();
        ItemRenderer itemRenderer = mc.m_91291_();

        // While a build is pending only the focused project is drawn, without the visibility and
        // volume checks used otherwise.
        List<HologramManager.HologramProject> projects = new ArrayList<>();
        if (HologramManager.isBuildPending()) {
            HologramManager.HologramProject p = HologramManager.getFocusedProject();
            if (p != null) projects.add(p);
        } else {
            for (HologramManager.HologramProject p : HologramManager.getActiveProjects()) {
                if (p.isVisible() && p.getVolume() != null) projects.add(p);
            }
        }

        if (projects.isEmpty()) return;

        HologramManager.HologramProject focused = HologramManager.getFocusedProject();
        HologramManager.TargetedGhostBlock target = HologramManager.getTargetedGhostBlock();

        // One alpha-wrapped buffer source at 0.45 is built per call and shared by every project in
        // TRANSLUCENT display mode.
        MultiBufferSource translucentWrapper = VersionCompat.createAlphaBufferSource(bufferSource, 0.45f);

        for (HologramManager.HologramProject proj : projects) {
            VoxelVolume volume = proj.getVolume();
            BlockPos anchor = proj.getAnchorPos();
            double distSq = anchor.m_203193_(camPos);
            // Skips projects whose distSq exceeds 25600, which is 160 blocks when read as a
            // squared distance.
            if (distSq > 25600) continue;

            // Moves the origin to the anchor so voxel offsets and boxes below are in block units
            // from the anchor; the pose is restored at the end of this project's loop body.
            pose.m_85836_();
            pose.m_85837_(anchor.m_123341_() - camPos.f_82479_, anchor.m_123342_() - camPos.f_82480_, anchor.m_123343_() - camPos.f_82481_);

            int rot = proj.getRotationDeg();
            int sizeX = volume.getSizeX();
            int sizeZ = volume.getSizeZ();
            List<VoxelVolume.VoxelEntry> voxels = proj.getRenderableVoxels();

            boolean isTranslucent = (proj.getDisplayMode() == HologramManager.DisplayMode.TRANSLUCENT);
            MultiBufferSource renderBuffer = isTranslucent ? translucentWrapper : bufferSource;

            for (VoxelVolume.VoxelEntry v : voxels) {
                Block block = v.state.m_60734_();
                if (block == Blocks.f_50016_) continue;
                // Air voxels and voxels already marked completed are not drawn, so finished parts
                // of the build disappear from the hologram.
                if (proj.isVoxelCompleted(v.x, v.y, v.z)) continue;

                // Voxel coordinates are mapped through the project rotation, and the block state
                // is rotated to match, so the ghost faces the same way as the placed build.
                BlockPos offset = HologramManager.getRotatedOffset(v.x, v.y, v.z, sizeX, sizeZ, rot);
                BlockState oriented = HologramManager.rotateBlockState(v.state, rot);

                // MODEL blocks go through the block renderer at the offset corner; other shapes
                // fall back to an item model drawn at the block centre.
                if (oriented.m_60799_() == RenderShape.MODEL) {
                    pose.m_85836_();
                    pose.m_252880_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
                    try {
                        // A failure while drawing one voxel is swallowed so the remaining voxels
                        // still render.
                        blockRenderer.m_110912_(oriented, pose, renderBuffer, 15728880, OverlayTexture.f_118083_);
                    } catch (Throwable ignored) {}
                    pose.m_85849_();
                } else {
                    pose.m_85836_();
                    // The +0.5 shift centres the item model in its cell before
                    // applyFallbackRotation turns it about that centre.
                    pose.m_252880_(offset.m_123341_() + 0.5f, offset.m_123342_() + 0.5f, offset.m_123343_() + 0.5f);
                    applyFallbackRotation(pose, oriented);
                    ItemStack stack = getCachedStack(oriented.m_60734_());
                    // The model is cached per block and built from the cached stack; the lambda
                    // ignores its key and uses the stack captured from this iteration.
                    BakedModel model = MODEL_CACHE.computeIfAbsent(oriented.m_60734_(), b -> itemRenderer.m_174264_(stack, null, null, 0));
                    try {
                        itemRenderer.m_115143_(stack, ItemDisplayContext.NONE, false, pose, renderBuffer, 15728880, OverlayTexture.f_118083_, model);
                    } catch (Throwable ignored) {}
                    pose.m_85849_();
                }
            }

            // The targeted ghost block gets two boxes: one 0.005 larger than the cell on every
            // side and one inset by 0.02, each in its own colour.
            if (target != null && target.project == proj) {
                // The target position is in world coordinates, so subtracting the anchor gives its
                // offset inside the already translated pose without applying rotation again.
                BlockPos tOffset = target.worldPos.m_121996_(anchor);
                pose.m_85836_();
                pose.m_252880_(tOffset.m_123341_(), tOffset.m_123342_(), tOffset.m_123343_());
                LevelRenderer.m_109608_(pose, bufferSource.m_6299_(RenderType.m_110504_()), -0.005, -0.005, -0.005, 1.005, 1.005, 1.005, 0.0F, 1.0F, 0.9F, 1.0F);
                LevelRenderer.m_109608_(pose, bufferSource.m_6299_(RenderType.m_110504_()), 0.02, 0.02, 0.02, 0.98, 0.98, 0.98, 1.0F, 0.85F, 0.0F, 0.85F);
                pose.m_85849_();
            }

            boolean isFocused = (proj == focused);
            boolean isTransform = isFocused && HologramManager.isTransformMode();
            boolean isBuildPending = HologramManager.isBuildPending();

            if (proj.isShowBoundingBox() || isTransform) {
                // A quarter turn swaps the footprint: sizeX 5 and sizeZ 3 at rot 90 give boundX 3
                // and boundZ 5.
                int boundX = (rot == 90 || rot == 270) ? sizeZ : sizeX;
                int boundY = volume.getSizeY();
                int boundZ = (rot == 90 || rot == 270) ? sizeX : sizeZ;

                // Colour priority is build pending, then transform mode, then focused, then any
                // other project. Alpha ignores build pending, so a pending focused box is 0.75
                // opaque, or 0.95 if transform mode is also on.
                float boxR = isBuildPending ? 0.0F : isTransform ? 1.0F : (isFocused ? 0.0F : 0.2F);
                float boxG = isBuildPending ? 0.95F : isTransform ? 0.65F : (isFocused ? 0.9F : 0.4F);
                float boxB = isBuildPending ? 0.45F : isTransform ? 0.0F : (isFocused ? 1.0F : 0.6F);
                float boxA = isTransform ? 0.95F : (isFocused ? 0.75F : 0.4F);

                // The box spans from the anchor corner across the rotated footprint; the flat
                // marker above it covers only the anchor block, 0.2 high.
                LevelRenderer.m_109608_(pose, bufferSource.m_6299_(RenderType.m_110504_()), 0.0, 0.0, 0.0, boundX, boundY, boundZ, boxR, boxG, boxB, boxA);
                // Anchor block marker
                LevelRenderer.m_109608_(pose, bufferSource.m_6299_(RenderType.m_110504_()), 0.0, 0.0, 0.0, 1.0, 0.2, 1.0, isFocused ? 1.0F : 0.5F, isFocused ? 0.8F : 0.5F, 0.0F, 0.95F);

                if (isTransform) {
                    // Footprint outline
                    LevelRenderer.m_109608_(pose, bufferSource.m_6299_(RenderType.m_110504_()), 0.0, 0.01, 0.0, boundX, 0.02, boundZ, 1.0F, 0.85F, 0.0F, 0.9F);
                    // Vertical guide below the anchor
                    LevelRenderer.m_109608_(pose, bufferSource.m_6299_(RenderType.m_110504_()), 0.0, -16.0, 0.0, 1.0, 0.0, 1.0, 1.0F, 0.5F, 0.0F, 0.65F);
                }
            }
            pose.m_85849_();
        }

        // Closes the batches of two render types and then all remaining ones before the x-ray
        // pass, so queued hologram geometry is submitted first; errors here are swallowed.
        try {
            bufferSource.m_109912_(RenderType.m_110466_());
            bufferSource.m_109912_(RenderType.m_110504_());
            bufferSource.m_109911_();
        } catch (Throwable ignored) {}

        // These positions are in world coordinates; the per-project pose has already been
        // restored, so the x-ray pass offsets them by the camera itself.
        Set<BlockPos> wrongPositions = HologramManager.getAllWrongVoxelPositions();
        if (!wrongPositions.isEmpty()) {
            renderXrayWrongBlocks(pose, camPos, wrongPositions);
        }
    }

    /**
     * Draws the import area as an outline, an anchor marker, a flat footprint, a floor grid, two
     * axis lines and heading arrows. All boxes use the unrotated sizes; the rotation only chooses
     * the arrow direction.
     */
    private static void renderImportRegion(PoseStack pose, Vec3 camPos, MultiBufferSource.BufferSource bufferSource) {
        BlockPos anchor = WorldImportManager.getAnchorPos();
        int sx = WorldImportManager.getSizeX();
        int sy = WorldImportManager.getSizeY();
        int sz = WorldImportManager.getSizeZ();
        int rot = WorldImportManager.getRotationDeg();

        pose.m_85836_();
        pose.m_85837_(anchor.m_123341_() - camPos.f_82479_, anchor.m_123342_() - camPos.f_82480_, anchor.m_123343_() - camPos.f_82481_);

        // Import region outline and anchor block marker.
        LevelRenderer.m_109608_(
                pose,
                bufferSource.m_6299_(RenderType.m_110504_()),
                -0.01, -0.01, -0.01,
                sx + 0.01, sy + 0.01, sz + 0.01,
                0.0F, 0.92F, 1.0F, 0.98F
        );
        LevelRenderer.m_109608_(
                pose,
                bufferSource.m_6299_(RenderType.m_110504_()),
                -0.02, -0.02, -0.02,
                1.02, 1.02, 1.02,
                1.0F, 0.82F, 0.12F, 0.98F
        );
        // Flat footprint guide to read placement area on terrain.
        LevelRenderer.m_109608_(
                pose,
                bufferSource.m_6299_(RenderType.m_110504_()),
                0.0, 0.02, 0.0,
                sx, 0.04, sz,
                0.2F, 1.0F, 0.65F, 0.85F
        );

        // The outline batch is closed before the separate debug-line buffer is started, so the
        // boxes are submitted first.
        try {
            bufferSource.m_109912_(RenderType.m_110504_());
        } catch (Throwable ignored) {}

        // Floor grid, axes and heading arrows
        BufferBuilder buffer = VersionCompat.beginDebugLines();
        // Taken after the anchor translation, so every line below uses coordinates relative to the
        // anchor corner.
        Matrix4f mat = pose.m_85850_().m_252922_();

        float gy = 0.04f;
        // Grid lines fall every 4 blocks strictly inside the area: sx 10 gives lines at x 4 and 8,
        // while sx 4 gives none.
        for (int gx = 4; gx < sx; gx += 4) {
            drawXrayLine(buffer, mat, gx, gy, 0, gx, gy, sz, 0.0f, 0.85f, 0.95f, 0.38f);
        }
        for (int gz = 4; gz < sz; gz += 4) {
            drawXrayLine(buffer, mat, 0, gy, gz, sx, gy, gz, 0.0f, 0.85f, 0.95f, 0.38f);
        }

        // X and Z axes of the import area for heading awareness.
        drawXrayLine(buffer, mat, 0, gy + 0.02f, 0, sx, gy + 0.02f, 0, 1.0f, 0.30f, 0.25f, 0.95f);
        drawXrayLine(buffer, mat, 0, gy + 0.02f, 0, 0, gy + 0.02f, sz, 0.15f, 0.80f, 1.0f, 0.95f);

        float cx = sx * 0.5f;
        float cz = sz * 0.5f;
        // The arrow is 35 percent of the shorter side with a floor of 1.5: sx 10 and sz 20 give
        // 3.5.
        float arrowLen = Math.max(1.5f, Math.min(sx, sz) * 0.35f);
        float dirX = 0.0f;
        float dirZ = -1.0f;
        // Rotation 0 points toward negative Z, 90 toward negative X, 180 toward positive Z and 270
        // toward positive X; any other value keeps the rotation-0 direction.
        if (rot == 90) {
            dirX = -1.0f;
            dirZ = 0.0f;
        } else if (rot == 180) {
            dirX = 0.0f;
            dirZ = 1.0f;
        } else if (rot == 270) {
            dirX = 1.0f;
            dirZ = 0.0f;
        }
        // The head length is capped at 1, and each head stroke runs back from the tip by headLen
        // and sideways by 0.6 times that along the perpendicular.
        float headLen = Math.min(1.0f, arrowLen * 0.45f);
        float perpX = -dirZ;
        float perpZ = dirX;
        // The same arrow is drawn twice, just above the floor grid and just above the top of the
        // region. The shaft starts 0.45 arrow lengths behind the centre and ends one arrow length
        // ahead; with arrowLen 3.5 that is 1.575 behind and 3.5 ahead.
        for (float ay : new float[]{gy + 0.05f, sy + 0.05f}) {
            float tx = cx + dirX * arrowLen;
            float tz = cz + dirZ * arrowLen;
            float sx0 = cx - dirX * (arrowLen * 0.45f);
            float sz0 = cz - dirZ * (arrowLen * 0.45f);
            drawXrayLine(buffer, mat, sx0, ay, sz0, tx, ay, tz, 0.2f, 1.0f, 0.55f, 1.0f);
            drawXrayLine(buffer, mat, tx, ay, tz, tx - dirX * headLen + perpX * (headLen * 0.6f), ay, tz - dirZ * headLen + perpZ * (headLen * 0.6f), 0.2f, 1.0f, 0.55f, 1.0f);
            drawXrayLine(buffer, mat, tx, ay, tz, tx - dirX * headLen - perpX * (headLen * 0.6f), ay, tz - dirZ * headLen - perpZ * (headLen * 0.6f), 0.2f, 1.0f, 0.55f, 1.0f);
        }

        // The flag is passed as true because the two axis lines and the arrows always add
        // vertices.
        VersionCompat.endDebugLines(buffer, true);

        pose.m_85849_();
    }

    /**
     * Draws each wrong position as a red cube outline, an orange cross on its top face and a
     * 24-block vertical line above it, with depth testing turned off for the whole pass.
     */
    private static void renderXrayWrongBlocks(PoseStack pose, Vec3 camPos, Set<BlockPos> wrongPositions) {
        // Disable depth test so wrong blocks are visible even when behind walls
        RenderSystem.disableDepthTest();

        BufferBuilder buffer = VersionCompat.beginDebugLines();
        Matrix4f mat = pose.m_85850_().m_252922_();

        boolean hasVertices = false;

        for (BlockPos pos : wrongPositions) {
            // World block coordinates are shifted by the camera position here because this pose
            // carries no anchor translation.
            float x1 = (float) (pos.m_123341_() - camPos.f_82479_);
            float y1 = (float) (pos.m_123342_() - camPos.f_82480_);
            float z1 = (float) (pos.m_123343_() - camPos.f_82481_);
            float x2 = x1 + 1.0f;
            float y2 = y1 + 1.0f;
            float z2 = z1 + 1.0f;

            float r = 1.0f, g = 0.15f, b = 0.15f, a = 0.95f;

            // Bottom face
            drawXrayLine(buffer, mat, x1, y1, z1, x2, y1, z1, r, g, b, a);
            drawXrayLine(buffer, mat, x2, y1, z1, x2, y1, z2, r, g, b, a);
            drawXrayLine(buffer, mat, x2, y1, z2, x1, y1, z2, r, g, b, a);
            drawXrayLine(buffer, mat, x1, y1, z2, x1, y1, z1, r, g, b, a);

            // Top face
            drawXrayLine(buffer, mat, x1, y2, z1, x2, y2, z1, r, g, b, a);
            drawXrayLine(buffer, mat, x2, y2, z1, x2, y2, z2, r, g, b, a);
            drawXrayLine(buffer, mat, x2, y2, z2, x1, y2, z2, r, g, b, a);
            drawXrayLine(buffer, mat, x1, y2, z2, x1, y2, z1, r, g, b, a);

            // Vertical edges
            drawXrayLine(buffer, mat, x1, y1, z1, x1, y2, z1, r, g, b, a);
            drawXrayLine(buffer, mat, x2, y1, z1, x2, y2, z1, r, g, b, a);
            drawXrayLine(buffer, mat, x2, y1, z2, x2, y2, z2, r, g, b, a);
            drawXrayLine(buffer, mat, x1, y1, z2, x1, y2, z2, r, g, b, a);

            // X mark on the top face for visibility
            drawXrayLine(buffer, mat, x1, y2, z1, x2, y2, z2, 1.0f, 0.5f, 0.0f, 0.9f);
            drawXrayLine(buffer, mat, x2, y2, z1, x1, y2, z2, 1.0f, 0.5f, 0.0f, 0.9f);

            // Vertical line above for column-like visibility
            drawXrayLine(buffer, mat, x1 + 0.5f, y2, z1 + 0.5f, x1 + 0.5f, y2 + 24.0f, z1 + 0.5f, 1.0f, 0.2f, 0.2f, 0.85f);

            hasVertices = true;
        }

        // hasVertices is false only for an empty set, which the caller already filters out.
        VersionCompat.endDebugLines(buffer, hasVertices);

        // Re-enable depth test for normal world rendering
        RenderSystem.enableDepthTest();
    }
}
