/*
 * Builds a short list of coloured text segments describing the active tool's in-progress
 * operation, then draws them in one pill near the mouse. render picks a single branch in priority
 * order: a 3D marquee drag under SELECT, any box stage other than IDLE, an active push-pull, then
 * a LINE tool that has a first point and a current hit. Each branch adds segments and may replace
 * the border colour. If no branch adds anything, nothing is drawn. Otherwise the pill width is
 * summed from the scaled text measures and separators, and the pill is placed so it stays off the
 * screen edges.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.engine.VoxelHitResult;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.selection.CadSelectionManager;
import com.example.blockfinder.architect.tools.PrimitiveGenerator;
import com.example.blockfinder.architect.tools.ToolManager;
import com.example.blockfinder.architect.tools.VoxelTool;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

/**
 * Per-tool cursor micro-pill: compact readout of dimensions, extrude and mode drawn next to the mouse.
 */
public class CursorHudOverlay {
    /**
     * Used both when summing the layout width and when advancing the draw cursor, so the drawn
     * pill matches the measured one.
     */
    private static final float TEXT_SCALE = 0.74f;

    /**
     * One piece of text and the colour it is drawn in; segments are laid out left to right with a
     * separator between neighbours.
     */
    private static class Segment {
        final String text;
        final int    color;
        Segment(String text, int color) { this.text = text; this.color = color; }
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY,
                       int screenWidth, int screenHeight, Font font,
                       ToolManager toolManager, CadSelectionManager selectionManager,
                       VoxelHitResult currentHit, VoxelVolume volume) {
        // selectionManager and currentHit may be null, because the branches that use them check
        // for that first.
        if (toolManager == null || volume == null) return;

        List<Segment> segs  = new ArrayList<>();
        // Defaults to cyan and is overwritten by branches that flag a warning, danger or snap; the
        // last assignment in a branch wins.
        int border = ArchitectTheme.ACCENT_CYAN;

        if (toolManager.getActiveTool() == VoxelTool.SELECT && selectionManager != null
                && selectionManager.isMarquee3DDragging()) {
            int[] mb = selectionManager.getMarquee3DBounds();
            if (mb != null) {
                // The arithmetic treats indices 0–2 as minimum x, y, z and 3–5 as maximum, both
                // inclusive; for example, bounds {2,0,2,4,0,2} give 3×1×1.
                int w = mb[3]-mb[0]+1, h = mb[4]-mb[1]+1, d = mb[5]-mb[2]+1;
                segs.add(new Segment("\uD83D\uDCE6 " + w + "\u00D7" + h + "\u00D7" + d, ArchitectTheme.WARNING));
                border = ArchitectTheme.WARNING;
            }
        } else if (toolManager.getBoxStage() != ToolManager.BoxStage.IDLE) {
            int[] b = toolManager.getActiveBoxBounds(volume);
            if (b != null) {
                int w = b[3]-b[0]+1, h = b[4]-b[1]+1, d = b[5]-b[2]+1;
                boolean isPrim  = toolManager.isBoxStageIsPrimitive();
                // Primitives use their type's icon; otherwise one of two fixed symbols is used,
                // depending on whether the box stage is a spray.
                String  prefix  = isPrim ? toolManager.getPrimitiveType().icon + " "
                        : (toolManager.isBoxStageIsSpray() ? "\u2056 " : "\u25A0 ");

                // The footprint stage shows only width and depth, plus a localized hint.
                if (toolManager.getBoxStage() == ToolManager.BoxStage.BASE_FOOTPRINT) {
                    segs.add(new Segment(prefix + w + "\u00D7" + d, ArchitectTheme.ACCENT_CYAN));
                    if (isPrim && toolManager.getPrimitiveType() == PrimitiveGenerator.PrimitiveType.GABLE_ROOF) {
                        // Show ridge axis in the footprint stage too.
                        segs.add(new Segment("\u21BB " + (toolManager.isPrimitiveRidgeAlongX() ? "X" : "Z"), ArchitectTheme.WARNING));
                    }
                    segs.add(new Segment(I18n.m_118938_("architect.cursor.click_lock_base"), ArchitectTheme.TEXT_MUTED));
                } else {
                    // dy is the signed gap from the first point to the extrude target, while h
                    // still comes from the bounds; for example, first Y 10 and target 13 give "+3
                    // (h)". A dy of 0 shows a fixed Y:1 text, and a negative dy keeps its minus
                    // sign through String.valueOf.
                    int dy = toolManager.getExtrudeTargetY() - toolManager.getFirstPointY();
                    String dyStr = dy == 0 ? "\u2195 Y:1"
                            : "\u2195 " + (dy > 0 ? "+" + dy : String.valueOf(dy)) + " (" + h + ")";

                    segs.add(new Segment(prefix + w + "\u00D7" + h + "\u00D7" + d, ArchitectTheme.ACCENT_CYAN));
                    segs.add(new Segment(dyStr, ArchitectTheme.TEXT_ACTIVE));

                    if (isPrim) {
                        // The ridge axis is appended inside the mode bracket only for GABLE_ROOF.
                        String ridgeSuffix = (toolManager.getPrimitiveType()
                                == PrimitiveGenerator.PrimitiveType.GABLE_ROOF)
                                ? " \u00B7 " + (toolManager.isPrimitiveRidgeAlongX() ? "X" : "Z")
                                : "";
                        if (toolManager.isPrimitiveSmoothStairs()) {
                            PrimitiveGenerator.SlopeRegime slope = toolManager.getActivePrimitiveSlope(volume);
                            segs.add(new Segment("[" + slope.getLabel() + ridgeSuffix + "]", ArchitectTheme.SUCCESS));
                        } else {
                            segs.add(new Segment("[" + I18n.m_118938_("architect.primitive.mode.pure") + ridgeSuffix + "]", ArchitectTheme.TEXT_PRIMARY));
                        }
                        // The colours are the reverse of the plain-box case below: a hollow
                        // primitive is muted and a solid one is a warning, while a hollow plain
                        // box is a warning.
                        boolean pHollow = toolManager.isEffectivePrimitiveHollow();
                        segs.add(new Segment(pHollow ? "[" + I18n.m_118938_("architect.context.hollow") + "]" : "[" + I18n.m_118938_("architect.context.solid") + "]",
                                pHollow ? ArchitectTheme.TEXT_MUTED : ArchitectTheme.WARNING));
                    } else if (toolManager.isBoxStageIsSpray()) {
                        segs.add(new Segment("[" + I18n.m_118938_("architect.cursor.surface_only") + "]", ArchitectTheme.WARNING));
                        border = ArchitectTheme.WARNING;
                    } else {
                        boolean hollow = toolManager.isEffectiveHollow();
                        segs.add(new Segment(hollow ? "[" + I18n.m_118938_("architect.context.hollow") + "]" : "[" + I18n.m_118938_("architect.context.solid") + "]",
                                hollow ? ArchitectTheme.WARNING : ArchitectTheme.TEXT_MUTED));
                    }
                    // Added after the mode segment; its colour replaces the border, so it
                    // overrides the WARNING that spray sets.
                    if (toolManager.isSnapActive()) {
                        segs.add(new Segment("\uD83E\uDDF2 Y:" + toolManager.getSnapSourceY(), 0xFFFFD54F));
                        border = 0xFFFFD54F;
                    }
                }
            }
        } else if (toolManager.isPushPullActive()) {
            // The sign of the depth picks extend, carve or neutral; a positive depth gets an
            // explicit "+", while -2 prints as "-2" through concatenation.
            int depth = toolManager.getPushPullDepth();
            if (depth > 0) {
                segs.add(new Segment("\u21EA +" + depth, ArchitectTheme.ACCENT_CYAN));
                segs.add(new Segment(I18n.m_118938_("architect.cursor.pushpull_extend"), ArchitectTheme.TEXT_PRIMARY));
                border = ArchitectTheme.ACCENT_CYAN;
            } else if (depth < 0) {
                segs.add(new Segment("\u21EA " + depth, ArchitectTheme.DANGER));
                segs.add(new Segment(I18n.m_118938_("architect.cursor.pushpull_carve"), ArchitectTheme.DANGER));
                border = ArchitectTheme.DANGER;
            } else {
                segs.add(new Segment("\u21EA 0", ArchitectTheme.TEXT_MUTED));
                segs.add(new Segment(I18n.m_118938_("architect.cursor.pushpull_neutral"), ArchitectTheme.TEXT_MUTED));
            }
        } else if (toolManager.getActiveTool() == VoxelTool.LINE
                && toolManager.hasFirstPoint() && currentHit != null && currentHit.isHit()) {
            // With mask-existing-only and a voxel hit, the target is the hit voxel itself;
            // otherwise it is the placement cell. The box height offset is added to Y only.
            int tx  = toolManager.isMaskExistingOnly() && currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitX  : currentHit.placeX;
            int ty  = (toolManager.isMaskExistingOnly() && currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitY  : currentHit.placeY) + toolManager.getBoxHeightOffset();
            int tz  = toolManager.isMaskExistingOnly() && currentHit.type == VoxelHitResult.HitType.VOXEL ? currentHit.hitZ  : currentHit.placeZ;
            int dx  = Math.abs(tx - toolManager.getFirstPointX());
            int dy  = Math.abs(ty - toolManager.getFirstPointY());
            int dz  = Math.abs(tz - toolManager.getFirstPointZ());
            // The length is the largest axis distance plus one, so both endpoints count; for
            // example, first (0,0,0) and target (3,1,5) give Δ(3,1,5) and length 6.
            int len = Math.max(dx, Math.max(dy, dz)) + 1;
            segs.add(new Segment("\u2571 " + len, ArchitectTheme.ACCENT_CYAN));
            segs.add(new Segment("\u0394(" + dx + "," + dy + "," + dz + ")", ArchitectTheme.TEXT_MUTED));
        }

        // Reached empty when no branch matched or the bounds came back null.
        if (segs.isEmpty()) return;

        final int padX = 5, pillH = 14, sepW = 6;
        int totalW = padX * 2;
        for (int i = 0; i < segs.size(); i++) {
            // Each segment adds its measure times TEXT_SCALE, rounded up, and separators go only
            // between segments; three segments give 10 + their sum + 12.
            totalW += (int) Math.ceil(font.m_92895_(segs.get(i).text) * TEXT_SCALE);
            if (i < segs.size() - 1) totalW += sepW;
        }

        // Starts 12 pixels below and right of the cursor. If it would come within 6 of the right
        // edge, it moves left of the cursor with a 10-pixel gap, clamped to 6. For example, width
        // 400, mouseX 350 and totalW 60 give 422 > 394, so px = 280. The vertical case works the
        // same way, with a 16-pixel bottom margin.
        int px = mouseX + 12, py = mouseY + 12;
        if (px + totalW > screenWidth  - 6)  px = Math.max(6, mouseX - totalW - 10);
        if (py + pillH  > screenHeight - 16) py = Math.max(6, mouseY - pillH - 10);

        guiGraphics.m_280509_(px + 1, py + 1, px + totalW + 1, py + pillH + 1, 0x66000000);
        guiGraphics.m_280509_(px, py, px + totalW, py + pillH, 0xE6141821);
        // Uses the border colour the matching branch left behind.
        guiGraphics.m_280637_(px, py, totalW, pillH, border);

        int curX = px + padX;
        for (int i = 0; i < segs.size(); i++) {
            Segment seg = segs.get(i);
            // The pose calls receive curX, py + 3.5 and TEXT_SCALE, while the text is passed at
            // 0,0, so its placement and size come from those values. A closing pose call follows
            // each draw.
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(curX, py + 3.5f, 0f);
            guiGraphics.m_280168_().m_85841_(TEXT_SCALE, TEXT_SCALE, 1f);
            guiGraphics.m_280056_(font, seg.text, 0, 0, seg.color, false);
            guiGraphics.m_280168_().m_85849_();
            // Same rounded expression as the layout pass, so the last segment ends at px + totalW
            // - padX.
            curX += (int) Math.ceil(font.m_92895_(seg.text) * TEXT_SCALE);
            if (i < segs.size() - 1) {
                // Thin separator line
                guiGraphics.m_280509_(curX + 2, py + 3, curX + 3, py + pillH - 3, ArchitectTheme.CAPSULE_DIVIDER);
                curX += sepW;
            }
        }
    }
}
