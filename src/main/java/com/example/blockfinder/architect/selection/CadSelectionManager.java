/*
 * Keeps the set of selected voxel positions, builds it from click, 2D screen-rectangle and 3D box
 * picks, and carries it through a lift. Every position is a VoxelPos key; while lifted, floating
 * holds the voxels keyed by their original cells, and the shared offset says where they are drawn
 * and will be written. Any new pick, clear, duplicate or paint first commits an open lift, so a
 * move always lands in history before the selection changes. A marquee needs start, any updates,
 * then finish; translate, rotateY and flip lift on first use.
 */
package com.example.blockfinder.architect.selection;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.example.blockfinder.architect.engine.RaycastEngine;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelPos;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.tools.BlockOrientationManager;
import com.example.blockfinder.architect.tools.ToolManager;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.StairsShape;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The SELECT tool: which voxels are selected, the marquees that pick them, and the lift that
 * carries them. Moving, turning or flipping lifts the selected voxels out of the volume into
 * floating voxels shown at an offset; commit writes them at their new place as one undoable
 * action, cancel puts them back with no history.
 */
public class CadSelectionManager {

    public enum SelectMode {
        VISIBLE_2D("⬚", "Visible Only"),
        THROUGH_2D("▦", "Select Through"),
        BOX_3D("📦", "3D Box");

        public final String icon;
        public final String label;

        SelectMode(String icon, String label) {
            this.icon = icon;
            this.label = label;
        }

        public String getLabel() {
            // A key such as architect.cad.mode.through_2d; the built-in label is the fallback when
            // m_118936_ reports false for it.
            String key = "architect.cad.mode." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
    }

    private SelectMode selectMode = SelectMode.VISIBLE_2D;
    /** Packed positions of the selected voxels; while lifted, their original places. */
    private final Set<Long> selected = new LinkedHashSet<>();

    // Lift: floating voxels keyed by packed base position, drawn and committed at base + offset.
    private final Map<Long, BlockState> floating = new LinkedHashMap<>();
    /** What the selected cells held when lifted, to put back on cancel and to record on commit. */
    private final Map<Long, BlockState> originals = new LinkedHashMap<>();
    /**
     * True between a successful lift and the commit, cancel or delete that ends it.
     */
    private boolean lifted = false;
    /** A duplicate leaves the originals in the volume. */
    private boolean liftIsCopy = false;
    /**
     * Displacement of the floating voxels from their base keys, grown by translate and set to zero
     * by every lift and by dropLift.
     */
    private int offsetX, offsetY, offsetZ;

    /**
     * Open-drag flags and raw corners of the two marquees; start and end are put into min/max
     * order only when read.
     */
    private boolean marquee2D = false;
    private double m2StartX, m2StartY, m2EndX, m2EndY;
    private boolean marquee3D = false;
    private int m3StartX, m3StartY, m3StartZ, m3EndX, m3EndY, m3EndZ;

    public static int unpackX(long packed) { return VoxelPos.unpackX(packed); }
    public static int unpackY(long packed) { return VoxelPos.unpackY(packed); }
    public static int unpackZ(long packed) { return VoxelPos.unpackZ(packed); }

    public SelectMode getSelectMode() { return selectMode; }
    /**
     * A null mode is ignored, leaving the current one.
     */
    public void setSelectMode(SelectMode mode) { if (mode != null) this.selectMode = mode; }

    /**
     * An open lift counts even when every floating voxel has been moved away from the cells still
     * listed in selected.
     */
    public boolean hasSelection() { return !selected.isEmpty() || lifted; }
    public boolean isLifted() { return lifted; }

    public Map<Long, BlockState> getFloatingVoxels() { return floating; }
    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    public int getOffsetZ() { return offsetZ; }

    /** Inclusive {minX, minY, minZ, maxX, maxY, maxZ} of the selection where it is shown, or null. */
    public int[] getBoundingBox() {
        // While lifted the box follows the floating voxels at their offset, so it moves with them
        // rather than staying on the original cells.
        if (lifted) return bounds(floating.keySet(), offsetX, offsetY, offsetZ);
        return bounds(selected, 0, 0, 0);
    }

    /** Count and size, for the status bar. */
    public String getSelectionTelemetry() {
        int[] b = getBoundingBox();
        // Example: three voxels spanning x 0..2, y 5 and z 1..2 give "3 · 3×1×2"; no selection
        // gives "0".
        if (b == null) return "0";
        int count = lifted ? floating.size() : selected.size();
        return count + " · " + (b[3] - b[0] + 1) + "×" + (b[4] - b[1] + 1) + "×" + (b[5] - b[2] + 1);
    }

    // ─── 2D marquee ─────────────────────────────────────────────────────

    public void start2DMarquee(double mouseX, double mouseY, boolean additive, VoxelVolume volume, HistoryManager history) {
        // An open lift is written first so a new marquee never drops a pending move; without
        // additive the old selection is cleared at once.
        if (lifted) commit(volume, history);
        if (!additive) selected.clear();
        marquee2D = true;
        // Start and end begin equal; the rectangle is ordered only when read, so dragging left or
        // up works.
        m2StartX = m2EndX = mouseX;
        m2StartY = m2EndY = mouseY;
    }

    public void update2DMarquee(double mouseX, double mouseY) {
        m2EndX = mouseX;
        m2EndY = mouseY;
    }

    public boolean isMarquee2DDragging() { return marquee2D; }

    /** {x1, y1, x2, y2} with x1 ≤ x2 and y1 ≤ y2, or null when no marquee is open. */
    public double[] getMarquee2DRect() {
        if (!marquee2D) return null;
        return new double[]{Math.min(m2StartX, m2EndX), Math.min(m2StartY, m2EndY),
                Math.max(m2StartX, m2EndX), Math.max(m2StartY, m2EndY)};
    }

    public void cancelMarquee() {
        marquee2D = false;
        marquee3D = false;
    }

    /**
     * Adds the voxels whose centres project into the rectangle through {@code modelView}: in
     * VISIBLE_2D only those the camera sees, otherwise all of them. Voxels above the slice are
     * left out, as they are not drawn.
     */
    public void finish2DMarquee(Matrix4f modelView, double centreX, double centreY, float yaw, float pitch,
                                float scale, float panX, float panY, int gridY, VoxelVolume volume) {
        double[] rect = getMarquee2DRect();
        // The drag ends even when there is no volume to pick from.
        marquee2D = false;
        if (rect == null || volume == null) return;
        // The inverse and the scratch vectors are made once and reused for every voxel's
        // visibility test.
        Matrix4f inverse = new Matrix4f(modelView).invert();
        Vector3f p = new Vector3f(), near = new Vector3f(), far = new Vector3f(), dir = new Vector3f();
        int slice = RaycastEngine.getActiveLayerLimitY();
        for (VoxelVolume.VoxelEntry e : volume.getAllVoxels()) {
            // Only a non-negative limit filters; with a negative one every voxel is considered.
            if (slice >= 0 && e.y > slice) continue;
            // The voxel's centre must fall in the rectangle, edges included, so a voxel half
            // inside is picked only if its centre is.
            modelView.transformPosition(p.set(e.x + 0.5f, e.y + 0.5f, e.z + 0.5f));
            if (p.x < rect[0] || p.x > rect[2] || p.y < rect[1] || p.y > rect[3]) continue;
            // Only VISIBLE_2D pays for the visibility test; the other modes take every voxel whose
            // centre is inside.
            if (selectMode == SelectMode.VISIBLE_2D
                    && !RaycastEngine.isVoxelVisibleFromScreen(p.x, p.y, e.x, e.y, e.z, inverse, volume, near, far, dir)) continue;
            selected.add(VoxelPos.pack(e.x, e.y, e.z));
        }
    }

    // ─── 3D marquee ─────────────────────────────────────────────────────

    public void start3DMarquee(int x, int y, int z, boolean additive, VoxelVolume volume, HistoryManager history) {
        // As with the 2D marquee, a pending lift is committed before the selection may be cleared.
        if (lifted) commit(volume, history);
        if (!additive) selected.clear();
        marquee3D = true;
        m3StartX = m3EndX = x;
        m3StartY = m3EndY = y;
        m3StartZ = m3EndZ = z;
    }

    public void update3DMarquee(int x, int y, int z) {
        m3EndX = x;
        m3EndY = y;
        m3EndZ = z;
    }

    public boolean isMarquee3DDragging() { return marquee3D; }

    public int[] getMarquee3DBounds() {
        if (!marquee3D) return null;
        return new int[]{Math.min(m3StartX, m3EndX), Math.min(m3StartY, m3EndY), Math.min(m3StartZ, m3EndZ),
                Math.max(m3StartX, m3EndX), Math.max(m3StartY, m3EndY), Math.max(m3StartZ, m3EndZ)};
    }

    /** Adds every voxel inside the dragged box. */
    public void finish3DMarquee(VoxelVolume volume) {
        // Every cell in the inclusive box is tested, so a 10×10×10 box makes 1000 isSolid calls;
        // cells that fail it are not added.
        int[] b = getMarquee3DBounds();
        marquee3D = false;
        if (b == null) return;
        for (int x = b[0]; x <= b[3]; x++)
            for (int y = b[1]; y <= b[4]; y++)
                for (int z = b[2]; z <= b[5]; z++)
                    if (volume.isSolid(x, y, z)) selected.add(VoxelPos.pack(x, y, z));
    }

    // ─── Click selection ────────────────────────────────────────────────

    public void selectSingle(int x, int y, int z, BlockState state, boolean additive, boolean toggle,
                             VoxelVolume volume, HistoryManager history) {
        if (lifted) commit(volume, history);
        // Clearing comes before the state check, so a plain click on nothing deselects everything.
        if (!additive) selected.clear();
        if (state == null || state.m_60795_()) return;
        long key = VoxelPos.pack(x, y, z);
        // With toggle an already selected voxel is removed; otherwise the click adds it, and
        // adding twice does nothing since the set keeps one copy.
        if (toggle && selected.contains(key)) selected.remove(key);
        else selected.add(key);
    }

    public void selectAll(VoxelVolume volume, HistoryManager history) {
        // The selection is replaced by every voxel of the volume, after any lift is written.
        if (lifted) commit(volume, history);
        selected.clear();
        for (VoxelVolume.VoxelEntry e : volume.getAllVoxels()) selected.add(VoxelPos.pack(e.x, e.y, e.z));
    }

    // ─── Lift: move, turn, flip ─────────────────────────────────────────

    /** Takes the selected voxels out of the volume (unless copying) into the floating set. */
    private boolean lift(VoxelVolume volume, boolean copy) {
        // A repeated call keeps the current floating set and offset, which is what lets repeated
        // move keys add up.
        if (lifted) return true;
        if (selected.isEmpty()) return false;
        floating.clear();
        originals.clear();
        for (long key : selected) {
            BlockState s = volume.getBlock(unpackX(key), unpackY(key), unpackZ(key));
            // Cells whose state reports m_60795_ are neither floated nor removed; if every
            // selected cell is like that the lift fails and nothing changes.
            if (s.m_60795_()) continue;
            floating.put(key, s);
            originals.put(key, s);
            // floating and originals start with the same state per key: floating is later reshaped
            // by turns and flips, while originals stays as lifted for cancel and history.
            if (!copy) volume.setBlock(unpackX(key), unpackY(key), unpackZ(key), null);
        }
        if (floating.isEmpty()) return false;
        lifted = true;
        liftIsCopy = copy;
        // A fresh lift starts at zero offset, so the floating voxels are shown exactly where they
        // were taken from.
        offsetX = offsetY = offsetZ = 0;
        return true;
    }

    /** Moves the selection; a step that would carry part of it out of the canvas is refused. */
    public void translate(int dx, int dy, int dz, VoxelVolume volume) {
        int[] b = getBoundingBox();
        // Both corners of the shown box are tested after the step, so a box at x 0..4 refuses dx =
        // -1; the test runs before lifting, so a refused step never lifts.
        if (b == null || !volume.isInside(b[0] + dx, b[1] + dy, b[2] + dz) || !volume.isInside(b[3] + dx, b[4] + dy, b[5] + dz)) return;
        if (!lift(volume, false)) return;
        offsetX += dx;
        offsetY += dy;
        offsetZ += dz;
    }

    /** Turns the floating voxels a quarter about Y inside their bounding box, block states too. */
    public void rotateY(boolean clockwise, VoxelVolume volume) {
        if (!lift(volume, false)) return;
        // Bounds are taken on the base keys with zero offset, so the turn happens in base
        // coordinates and the offset carries over unchanged.
        int[] b = bounds(floating.keySet(), 0, 0, 0);
        int w = b[3] - b[0] + 1, d = b[5] - b[2] + 1;
        // Clockwise sends local (rx, rz) to (d-1-rz, rx): with w=3, d=2 the cell (0,0) goes to
        // (1,0) and (2,1) to (0,2); the result spans d by w from the same minimum corner, and
        // commit skips any cell that lands outside the canvas.
        remap((rx, rz) -> clockwise ? new int[]{d - 1 - rz, rx} : new int[]{rz, w - 1 - rx},
                s -> BlockOrientationManager.rotateBlockState(s, clockwise), b);
    }

    /** Mirrors the floating voxels across X or Z inside their bounding box, facings too. */
    public void flip(Direction.Axis axis, VoxelVolume volume) {
        // A Y flip is refused before anything is lifted; X and Z mirror inside the current box.
        if (axis == Direction.Axis.Y || !lift(volume, false)) return;
        int[] b = bounds(floating.keySet(), 0, 0, 0);
        int w = b[3] - b[0] + 1, d = b[5] - b[2] + 1;
        boolean alongX = axis == Direction.Axis.X;
        // An X flip maps rx to w-1-rx, so in a box 4 wide column 0 trades with 3 and 1 with 2; the
        // box itself stays put.
        remap((rx, rz) -> alongX ? new int[]{w - 1 - rx, rz} : new int[]{rx, d - 1 - rz}, s -> mirror(s, axis), b);
    }

    private interface XZMap { int[] apply(int rx, int rz); }
    private interface StateMap { BlockState apply(BlockState s); }

    /**
     * Builds the new map apart from floating, so a key moved onto a cell another key still holds
     * cannot overwrite it mid-loop; Y never changes.
     */
    private void remap(XZMap xz, StateMap states, int[] b) {
        Map<Long, BlockState> next = new LinkedHashMap<>();
        for (Map.Entry<Long, BlockState> e : floating.entrySet()) {
            long k = e.getKey();
            int[] n = xz.apply(unpackX(k) - b[0], unpackZ(k) - b[2]);
            next.put(VoxelPos.pack(b[0] + n[0], unpackY(k), b[2] + n[1]), states.apply(e.getValue()));
        }
        floating.clear();
        floating.putAll(next);
    }

    private static BlockState mirror(BlockState s, Direction.Axis axis) {
        // Each of the two properties is replaced by m_122424_ of its value only when m_122434_ of
        // that value equals the mirror axis; other values are left as they are.
        if (s.m_61138_(BlockStateProperties.f_61374_) && s.m_61143_(BlockStateProperties.f_61374_).m_122434_() == axis) {
            s = s.m_61124_(BlockStateProperties.f_61374_, s.m_61143_(BlockStateProperties.f_61374_).m_122424_());
        }
        if (s.m_61138_(BlockStateProperties.f_61372_) && s.m_61143_(BlockStateProperties.f_61372_).m_122434_() == axis) {
            s = s.m_61124_(BlockStateProperties.f_61372_, s.m_61143_(BlockStateProperties.f_61372_).m_122424_());
        }
        if (s.m_61138_(BlockStateProperties.f_61390_)) {
            // Slot 0 faces south and 4 west: an X mirror swaps west and east, a Z mirror north and south.
            int r = s.m_61143_(BlockStateProperties.f_61390_);
            // Worked through: X mirror, r=4 gives (16-4)&15 = 12 and r=0 stays 0; Z mirror, r=0
            // gives 24&15 = 8 and r=4 gives 20&15 = 4, unchanged.
            s = s.m_61124_(BlockStateProperties.f_61390_, axis == Direction.Axis.X ? (16 - r) & 15 : (24 - r) & 15);
        }
        if (s.m_61138_(BlockStateProperties.f_61398_)) {
            StairsShape shape = s.m_61143_(BlockStateProperties.f_61398_);
            // Either mirror swaps the left and right corner shapes; STRAIGHT and any other value
            // stay.
            StairsShape mirrored = switch (shape) {
                case INNER_LEFT -> StairsShape.INNER_RIGHT;
                case INNER_RIGHT -> StairsShape.INNER_LEFT;
                case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                default -> shape;
            };
            s = s.m_61124_(BlockStateProperties.f_61398_, mirrored);
        }
        return s;
    }

    // ─── Commit, cancel, duplicate, delete, paint ───────────────────────

    /** Writes the floating voxels at base + offset as one undoable action; they stay selected there. */
    public void commit(VoxelVolume volume, HistoryManager history) {
        if (!lifted) return;
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction(liftIsCopy ? "Duplicate Selection" : "Move Selection");
        // Removal deltas for the lifted cells go in before the placements, matching the order the
        // volume really changed: emptied at lift, filled now.
        recordLiftedOriginals(action);
        // selected held the original cells; it is rebuilt below from the cells actually written.
        selected.clear();
        for (Map.Entry<Long, BlockState> e : floating.entrySet()) {
            int x = unpackX(e.getKey()) + offsetX, y = unpackY(e.getKey()) + offsetY, z = unpackZ(e.getKey()) + offsetZ;
            // A floating voxel whose target lies outside the canvas is dropped: not written, not
            // recorded, not reselected.
            if (!volume.isInside(x, y, z)) continue;
            // The delta keeps what the cell held just before this write, whether another voxel
            // being overwritten or a cell the lift itself emptied.
            BlockState old = volume.getBlock(x, y, z);
            volume.setBlock(x, y, z, e.getValue());
            action.addDelta(x, y, z, old, e.getValue());
            selected.add(VoxelPos.pack(x, y, z));
        }
        // One pushed action per lift, however many steps, turns and flips came before it.
        history.pushAction(action);
        dropLift();
    }

    /** Puts lifted voxels back as they were, with no history; with nothing lifted, deselects. */
    public void cancel(VoxelVolume volume) {
        cancelMarquee();
        if (!lifted) {
            selected.clear();
            return;
        }
        // A copy lift never took cells out of the volume, so only a move lift has anything to
        // restore; selected still holds the original cells, so the selection is as it was before
        // the lift.
        if (!liftIsCopy) {
            for (Map.Entry<Long, BlockState> e : originals.entrySet()) {
                volume.setBlock(unpackX(e.getKey()), unpackY(e.getKey()), unpackZ(e.getKey()), e.getValue());
            }
        }
        dropLift();
    }

    public void clearSelection(VoxelVolume volume, HistoryManager history) {
        if (lifted) commit(volume, history);
        selected.clear();
        cancelMarquee();
    }

    /** Leaves the selected voxels in place and lifts a copy for the move keys to carry. */
    public void duplicate(VoxelVolume volume, HistoryManager history) {
        // Committing first makes any earlier move its own action; the copy then starts at zero
        // offset on top of its source.
        if (lifted) commit(volume, history);
        lift(volume, true);
    }

    /** Removes the selected voxels as one action and clears the selection. */
    public void deleteSelected(VoxelVolume volume, HistoryManager history) {
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Delete Selection");
        // A move lift already emptied the cells, so only their removal is recorded and the
        // floating voxels are discarded; a copy lift records nothing and just discards the copy.
        if (lifted) {
            recordLiftedOriginals(action);
            dropLift();
        } else {
            for (long k : selected) {
                BlockState old = volume.getBlock(unpackX(k), unpackY(k), unpackZ(k));
                // Cells reporting m_60795_ are skipped, so they add no delta.
                if (old.m_60795_()) continue;
                volume.setBlock(unpackX(k), unpackY(k), unpackZ(k), null);
                action.addDelta(unpackX(k), unpackY(k), unpackZ(k), old, Blocks.f_50016_.m_49966_());
            }
        }
        selected.clear();
        history.pushAction(action);
    }

    /** Recolours the exposed selected voxels with the tool manager's colour mode; returns how many changed. */
    public int paintSelectedSurface(ToolManager toolManager, BlockState activeState, List<BlockState> paletteStates,
                                    VoxelVolume volume, HistoryManager history) {
        if (lifted) commit(volume, history);
        // The box of the whole selection, not only of the exposed voxels, is handed to pickColor
        // as its frame.
        int[] b = bounds(selected, 0, 0, 0);
        if (b == null) return 0;
        // One seed per call, shared by every voxel of this paint.
        long seed = new Random().nextLong();
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("Paint Selection");
        for (long k : selected) {
            int x = unpackX(k), y = unpackY(k), z = unpackZ(k);
            BlockState old = volume.getBlock(x, y, z);
            // Only selected voxels that ToolManager.isExposed accepts are painted; buried ones
            // keep their state.
            if (old.m_60795_() || !ToolManager.isExposed(volume, x, y, z)) continue;
            BlockState paint = toolManager.pickColor(activeState, paletteStates, x, y, z, b[0], b[1], b[2], b[3], b[4], b[5], seed);
            // Block states are shared instances, so == catches a pick equal to the current state,
            // which then adds no delta.
            if (paint == null || paint == old) continue;
            volume.setBlock(x, y, z, paint);
            action.addDelta(x, y, z, old, paint);
        }
        history.pushAction(action);
        // Each changed cell adds exactly one delta, so the count equals the cells repainted.
        return action.deltas.size();
    }

    /** The lift already emptied the original cells (unless copying); records them so undo refills them. */
    private void recordLiftedOriginals(HistoryManager.VoxelAction action) {
        // A copy lift left its sources in the volume, so there is nothing to record.
        if (liftIsCopy) return;
        for (Map.Entry<Long, BlockState> e : originals.entrySet()) {
            long k = e.getKey();
            action.addDelta(unpackX(k), unpackY(k), unpackZ(k), e.getValue(), Blocks.f_50016_.m_49966_());
        }
    }

    private void dropLift() {
        floating.clear();
        originals.clear();
        lifted = false;
        liftIsCopy = false;
        // selected is left alone: commit has already refilled it and cancel keeps the original
        // cells selected.
        offsetX = offsetY = offsetZ = 0;
    }

    /**
     * Inclusive min/max of the unpacked keys plus the given offset; null for an empty set, which
     * callers treat as no selection.
     */
    private static int[] bounds(Set<Long> keys, int ox, int oy, int oz) {
        if (keys.isEmpty()) return null;
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (long k : keys) {
            int x = unpackX(k) + ox, y = unpackY(k) + oy, z = unpackZ(k) + oz;
            b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.min(b[2], z);
            b[3] = Math.max(b[3], x); b[4] = Math.max(b[4], y); b[5] = Math.max(b[5], z);
        }
        return b;
    }
}
