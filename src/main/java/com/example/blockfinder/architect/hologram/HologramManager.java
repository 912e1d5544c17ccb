/*
 * Keeps every hologram as a HologramProject that copies the canvas once and precomputes its ghost
 * blocks as offsets from the anchor, already turned by the project's rotation. Moving only shifts
 * the anchor, while rotating lays the ghosts out again. Each client tick compares ghosts with
 * world blocks to fill the completed and wrong sets, throttled unless something moved, then finds
 * the ghost under the crosshair for the HUD and for middle-click picking. A separate preview
 * project takes over focus, targeting and the transform keys while a direct build is pending.
 * Enter sends its ghosts to the server.
 */
package com.example.blockfinder.architect.hologram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.example.blockfinder.architect.model.VoxelPos;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.network.BuildPlacementPacket;
import com.example.blockfinder.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Holograms: copies of the canvas projected into the world at an anchor and a quarter-turn
 * rotation, with build progress checked against the world, the ghost block under the crosshair,
 * the transform mode that places a new projection and the live preview of a direct build.
 */
public final class HologramManager {

    public enum DisplayMode {
        TRANSLUCENT("Translucent"), OPAQUE("Opaque");

        private final String label;

        DisplayMode(String label) { this.label = label; }

        public String getLabel() {
            String key = "architect.hologram.mode." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
    }

    /** How long the 100% celebration lasts, in game ticks. */
    private static final long CELEBRATION_TICKS = 100L;
    /** Progress is rechecked at most this often, in game ticks, unless a projection moved. */
    private static final long PROGRESS_INTERVAL = 10L;

    /**
     * One projection. The canvas copy and the voxel list stay fixed, while the anchor, rotation,
     * mode and visibility change through the manager.
     */
    public static class HologramProject {
        private final String name;
        private final VoxelVolume volume;
        /**
         * An unmodifiable list of the copy's entries, taken at construction and handed straight to
         * the renderer.
         */
        private final List<VoxelVolume.VoxelEntry> voxels;
        private final boolean showBoundingBox;
        private BlockPos anchorPos;
        private int rotationDeg;
        private DisplayMode displayMode;
        private boolean visible = true;
        /** Ghost states keyed by packed offset from the anchor, turned by the rotation. */
        private final Map<Long, BlockState> ghosts = new LinkedHashMap<>();
        /**
         * completed holds keys whose world block is exactly the ghost state. wrong holds keys
         * whose world block differs and fails m_60795_. A key that is in neither set is still
         * waiting for its block.
         */
        private final Set<Long> completed = new HashSet<>();
        private final Set<Long> wrong = new HashSet<>();
        /**
         * Long.MIN_VALUE until the first completion. isCelebrationActive also requires
         * wasComplete, so it stays false before then.
         */
        private long celebrationStart = Long.MIN_VALUE;
        private boolean wasComplete = false;

        HologramProject(String name, BlockPos anchor, VoxelVolume canvas, DisplayMode mode, int rotation, boolean showBoundingBox) {
            this.name = name;
            // The projection works on its own copy, so later canvas edits do not change it.
            this.volume = copyOf(canvas);
            this.voxels = Collections.unmodifiableList(volume.getAllVoxels());
            this.anchorPos = anchor;
            this.rotationDeg = normalize(rotation);
            this.displayMode = mode;
            this.showBoundingBox = showBoundingBox;
            layout();
        }

        private void layout() {
            // The keys depend on the rotation, so the old progress sets no longer match and are
            // emptied until the next check.
            ghosts.clear();
            completed.clear();
            wrong.clear();
            for (VoxelVolume.VoxelEntry v : voxels) {
                BlockPos o = getRotatedOffset(v.x, v.y, v.z, volume.getSizeX(), volume.getSizeZ(), rotationDeg);
                ghosts.put(VoxelPos.pack(o.m_123341_(), o.m_123342_(), o.m_123343_()), rotateBlockState(v.state, rotationDeg));
            }
            // progressDirty is the manager's static flag, so a layout in any project makes every
            // project recheck on the next tick.
            progressDirty = true;
        }

        private void updateProgress(Level level, long gameTime) {
            completed.clear();
            wrong.clear();
            for (Map.Entry<Long, BlockState> g : ghosts.entrySet()) {
                BlockState world = level.m_8055_(worldPos(g.getKey()));
                // The comparison is by identity. Minecraft shares one instance per block state, so
                // == means the same block with the same properties; a block facing another way
                // does not count as completed.
                if (world == g.getValue()) completed.add(g.getKey());
                else if (!world.m_60795_()) wrong.add(g.getKey());
            }
            // An empty projection never counts as complete, so it never celebrates.
            boolean complete = !ghosts.isEmpty() && completed.size() == ghosts.size();
            // The celebration starts only on the step from incomplete to complete. Breaking a
            // block and placing it again restarts it.
            if (complete && !wasComplete) celebrationStart = gameTime;
            wasComplete = complete;
        }

        private BlockPos worldPos(long offsetKey) {
            return anchorPos.m_7918_(VoxelPos.unpackX(offsetKey), VoxelPos.unpackY(offsetKey), VoxelPos.unpackZ(offsetKey));
        }

        private void moveBy(int dx, int dy, int dz) {
            // The ghost keys are relative to the anchor, so a move needs no new layout, only a
            // prompt recheck of progress.
            anchorPos = anchorPos.m_7918_(dx, dy, dz);
            progressDirty = true;
        }

        private void rotate() {
            // Steps through 0, 90, 180, 270 and back to 0. The anchor stays the low corner of the
            // turned footprint, so the build turns in place rather than around the anchor.
            rotationDeg = (rotationDeg + 90) % 360;
            layout();
        }

        public String getName() { return name; }
        public BlockPos getAnchorPos() { return anchorPos; }
        public int getRotationDeg() { return rotationDeg; }
        public DisplayMode getDisplayMode() { return displayMode; }
        public boolean isVisible() { return visible; }
        public void setVisible(boolean visible) { this.visible = visible; }
        public boolean isShowBoundingBox() { return showBoundingBox; }
        public VoxelVolume getVolume() { return volume; }
        public List<VoxelVolume.VoxelEntry> getRenderableVoxels() { return voxels; }

        /** Whether the world holds this canvas voxel's turned state at its place. */
        public boolean isVoxelCompleted(int x, int y, int z) {
            // Uses the same turn as layout(), so a canvas cell maps to the key its ghost was
            // stored under.
            BlockPos o = getRotatedOffset(x, y, z, volume.getSizeX(), volume.getSizeZ(), rotationDeg);
            return completed.contains(VoxelPos.pack(o.m_123341_(), o.m_123342_(), o.m_123343_()));
        }

        public int getTotalBlockCount() { return ghosts.size(); }
        public int getCompletedCount() { return completed.size(); }
        public int getWrongCount() { return wrong.size(); }

        public float getProgressPercentage() {
            // Example: 30 of 40 ghosts completed gives 75.0.
            return ghosts.isEmpty() ? 0f : completed.size() * 100f / ghosts.size();
        }

        /** A short while after the build reached 100%. */
        public boolean isCelebrationActive(long gameTime) {
            // Example: completed at game time 1000, the celebration is active through 1099.
            return wasComplete && gameTime - celebrationStart < CELEBRATION_TICKS;
        }
    }

    public static class TargetedGhostBlock {
        public final HologramProject project;
        public final BlockPos worldPos;
        public final BlockState state;

        TargetedGhostBlock(HologramProject project, BlockPos worldPos, BlockState state) {
            this.project = project;
            this.worldPos = worldPos;
            this.state = state;
        }
    }

    /**
     * The list is handed out directly by getActiveProjects, so callers see, and can change, the
     * live list.
     */
    private static final List<HologramProject> PROJECTS = new ArrayList<>();
    /**
     * -1 when nothing is focused.
     */
    private static int focusedIndex = -1;
    private static boolean showBoundingBox = false;
    private static boolean transformMode = false;
    /** The live preview of a direct build, kept apart from the projections. */
    private static HologramProject previewBuild = null;
    private static TargetedGhostBlock targeted = null;
    /**
     * Starts true, so the first tick with an active hologram checks progress at once.
     */
    private static boolean progressDirty = true;
    private static long lastProgressTick = Long.MIN_VALUE;

    private HologramManager() {}

    // ─── Projects ───────────────────────────────────────────────────────

    /** Projects a copy of the canvas at the anchor and focuses it. */
    public static void addOrStartProject(String name, BlockPos anchor, VoxelVolume volume, DisplayMode mode, int rotation) {
        // The project takes the bounding-box setting current at this moment; later changes do not
        // affect it.
        PROJECTS.add(new HologramProject(name, anchor, volume, mode, rotation, showBoundingBox));
        focusedIndex = PROJECTS.size() - 1;
    }

    public static List<HologramProject> getActiveProjects() { return PROJECTS; }

    public static void removeProject(int index) {
        if (index < 0 || index >= PROJECTS.size()) return;
        PROJECTS.remove(index);
        // Keeps the same project focused when an earlier one goes, and moves the focus to the new
        // last project when the last one goes. Example: focus 2 and removing 0 gives focus 1;
        // removing the only project gives -1.
        if (focusedIndex >= PROJECTS.size() || index < focusedIndex) focusedIndex--;
        if (PROJECTS.isEmpty()) transformMode = false;
        // The target may refer to the removed project; the next tick finds it again.
        targeted = null;
    }

    public static void clearAllProjects() {
        PROJECTS.clear();
        focusedIndex = -1;
        transformMode = false;
        targeted = null;
    }

    public static int getFocusedIndex() { return focusedIndex; }

    public static void setFocusedIndex(int index) {
        if (index >= 0 && index < PROJECTS.size()) focusedIndex = index;
    }

    /** The live preview while a build is pending, otherwise the focused projection, or null. */
    public static HologramProject getFocusedProject() {
        // A pending preview takes over the focus, so the hologram keys and the HUD act on it until
        // it is built or cancelled.
        if (previewBuild != null) return previewBuild;
        return focusedIndex >= 0 && focusedIndex < PROJECTS.size() ? PROJECTS.get(focusedIndex) : null;
    }

    public static VoxelVolume getVolume() {
        HologramProject p = getFocusedProject();
        return p != null ? p.getVolume() : null;
    }

    public static boolean isActive() { return !PROJECTS.isEmpty() || previewBuild != null; }

    /** Whether projections made from now on draw their bounding box. */
    public static void setShowBoundingBox(boolean show) { showBoundingBox = show; }

    // ─── Rotation shared by capture, projection and direct build ────────

    /**
     * The place of canvas cell (x, y, z) inside a footprint of sizeX by sizeZ turned clockwise by
     * rot (0, 90, 180 or 270); at 90 and 270 the turned footprint is sizeZ wide and sizeX deep.
     */
    public static BlockPos getRotatedOffset(int x, int y, int z, int sizeX, int sizeZ, int rot) {
        // Example: a footprint 4 wide (sizeX) and 2 deep (sizeZ), cell (3, 0, 0) at 90° goes to
        // (1, 0, 3), inside the turned 2 by 4 footprint.
        return switch (normalize(rot)) {
            case 90 -> new BlockPos(sizeZ - 1 - z, y, x);
            case 180 -> new BlockPos(sizeX - 1 - x, y, sizeZ - 1 - z);
            case 270 -> new BlockPos(z, y, sizeX - 1 - x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** Turns facings, axes and rotations clockwise by the same angle as {@link #getRotatedOffset}. */
    public static BlockState rotateBlockState(BlockState state, int rot) {
        return switch (normalize(rot)) {
            // The block rotation matches the position turn for each angle, so facing blocks point
            // the same way relative to the build.
            case 90 -> state.m_60717_(Rotation.CLOCKWISE_90);
            case 180 -> state.m_60717_(Rotation.CLOCKWISE_180);
            case 270 -> state.m_60717_(Rotation.COUNTERCLOCKWISE_90);
            default -> state;
        };
    }

    /**
     * Maps any angle into 0 to 359. Example: -90 gives 270 and 450 gives 90. An angle that is not
     * a multiple of 90 falls to the unturned default in the switches above.
     */
    private static int normalize(int rot) { return ((rot % 360) + 360) % 360; }

    private static VoxelVolume copyOf(VoxelVolume canvas) {
        // The copy has the canvas's full dimensions and receives the canvas's entries one by one.
        VoxelVolume copy = new VoxelVolume(canvas.getSizeX(), canvas.getSizeY(), canvas.getSizeZ());
        for (VoxelVolume.VoxelEntry e : canvas.getAllVoxels()) copy.setBlock(e.x, e.y, e.z, e.state);
        return copy;
    }

    // ─── Progress and target, on the client tick ────────────────────────

    /** Rechecks build progress (throttled, at once after a move) and the targeted ghost block. */
    public static void tick(Minecraft mc) {
        // With no level, or no hologram, the target is cleared so the HUD and the pick handler see
        // nothing.
        if (mc.f_91073_ == null || !isActive()) {
            targeted = null;
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Progress is rechecked when a projection was moved or laid out again, or once
        // PROGRESS_INTERVAL ticks have passed since the last check.
        if (progressDirty || now - lastProgressTick >= PROGRESS_INTERVAL) {
            progressDirty = false;
            lastProgressTick = now;
            for (HologramProject p : PROJECTS) p.updateProgress(mc.f_91073_, now);
            // The preview is checked too, so its HUD shows which cells the world already holds.
            if (previewBuild != null) previewBuild.updateProgress(mc.f_91073_, now);
        }
        // The target is recomputed on every tick, unlike progress, so it follows the crosshair
        // without delay.
        targeted = findTarget(mc);
    }

    /** World positions that hold another block where a visible projection wants one. */
    public static Set<BlockPos> getAllWrongVoxelPositions() {
        Set<BlockPos> out = new HashSet<>();
        for (HologramProject p : PROJECTS) {
            if (!p.isVisible()) continue;
            // Hidden projections are skipped, and the preview is never included.
            for (long key : p.wrong) out.add(p.worldPos(key));
        }
        return out;
    }

    public static TargetedGhostBlock getTargetedGhostBlock() { return targeted; }

    /** The unfinished ghost in the cell in front of the block face the crosshair is on. */
    private static TargetedGhostBlock findTarget(Minecraft mc) {
        // Only a crosshair hit on a block can target a ghost.
        if (!(mc.f_91077_ instanceof BlockHitResult hit) || hit.m_6662_() != HitResult.Type.BLOCK) return null;
        // The cell next to the hit face, where a placed block would go.
        BlockPos cell = hit.m_82425_().m_121945_(hit.m_82434_());
        // While a build is pending, only the preview is searched. Otherwise, where projections
        // overlap, the first visible one in list order wins.
        List<HologramProject> candidates = previewBuild != null ? List.of(previewBuild) : PROJECTS;
        for (HologramProject p : candidates) {
            if (!p.isVisible() && p != previewBuild) continue;
            // The cell's offset from this project's anchor, packed the same way layout() keyed the
            // ghosts.
            BlockPos o = cell.m_121996_(p.anchorPos);
            long key = VoxelPos.pack(o.m_123341_(), o.m_123342_(), o.m_123343_());
            BlockState ghost = p.ghosts.get(key);
            // Completed ghosts are skipped, so targeting only ever points at blocks still to be
            // placed.
            if (ghost != null && !p.completed.contains(key)) return new TargetedGhostBlock(p, cell, ghost);
        }
        return null;
    }

    public static int countBlockInInventory(Player player, Block block) {
        if (player == null) return 0;
        int count = 0;
        // Sums the counts of every main-inventory stack whose item is a BlockItem for this block.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_() instanceof BlockItem item && item.m_40614_() == block) count += stack.m_41613_();
        }
        return count;
    }

    /**
     * Middle click on a targeted ghost, as the game's pick block: in creative its block goes to the
     * main hand and the server is told; in survival a slot holding it is brought to the hotbar and
     * selected. Returns whether the click was used.
     */
    public static boolean pickTargetedGhostBlock(Minecraft mc) {
        if (targeted == null || mc.f_91074_ == null) return false;
        // A single item of the ghost's block. The ghost's properties, such as its facing, are not
        // carried on the item.
        ItemStack stack = new ItemStack(targeted.state.m_60734_());
        Inventory inv = mc.f_91074_.m_150109_();
        if (mc.f_91074_.m_7500_()) {
            inv.m_36012_(stack);
            // 36 plus the selected index is where the selected hotbar slot sits in the player's
            // inventory menu numbering.
            mc.f_91072_.m_105241_(inv.m_36056_(), 36 + inv.f_35977_);
            return true;
        }
        // A negative slot means the inventory holds no matching stack.
        int slot = inv.m_36030_(stack);
        if (slot >= 0) {
            // A hotbar slot is selected directly; any other slot goes through m_105206_.
            if (Inventory.m_36045_(slot)) inv.f_35977_ = slot;
            else mc.f_91072_.m_105206_(slot);
            return true;
        }
        // The notice is shown and false is returned, so the mouse event is not cancelled and the
        // game's own pick block still runs.
        mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.hud.action_not_in_inventory")), true);
        return false;
    }

    // ─── Hologram keys ──────────────────────────────────────────────────

    /** Shows or hides the focused projection. */
    public static void toggleFocusedVisible() {
        HologramProject p = getFocusedProject();
        // The preview cannot be hidden, so this acts only on a projection.
        if (p != null && p != previewBuild) p.setVisible(!p.isVisible());
    }

    /** Focuses the next projection; with only one, switches it between translucent and opaque. */
    public static void cycleFocusedOrMode() {
        if (PROJECTS.size() > 1) {
            // Wraps around; from -1 it focuses the first projection.
            focusedIndex = (focusedIndex + 1) % PROJECTS.size();
        } else if (PROJECTS.size() == 1) {
            HologramProject p = PROJECTS.get(0);
            // With only one projection, there is nothing to cycle to, so the key toggles its
            // display mode instead.
            p.displayMode = p.displayMode == DisplayMode.TRANSLUCENT ? DisplayMode.OPAQUE : DisplayMode.TRANSLUCENT;
        }
    }

    // ─── Transform mode and the live preview build ──────────────────────

    /** Turning it on leaves the open screen, so the transform keys reach the game at once. */
    public static void setTransformMode(boolean on) {
        // Turns on only when something is focused; with a preview pending, that is the preview.
        transformMode = on && getFocusedProject() != null;
        if (transformMode) Minecraft.m_91087_().m_91152_(null);
    }

    public static boolean isTransformMode() { return transformMode; }

    /** Shows the canvas at the anchor as a build preview; Enter builds it, Escape cancels. */
    public static void startPreviewBuild(BlockPos anchor, VoxelVolume volume, int rotation) {
        // Starting a preview ends transform mode and replaces any earlier preview.
        transformMode = false;
        // A preview is always translucent and always shows its bounding box, whatever the current
        // setting.
        previewBuild = new HologramProject("preview", anchor, volume, DisplayMode.TRANSLUCENT, rotation, true);
        Minecraft.m_91087_().m_91152_(null);
    }

    public static boolean isBuildPending() { return previewBuild != null; }

    /**
     * Keys while transforming a projection or previewing a build: arrows move it relative to the
     * player's facing, Page Up / Page Down raise and lower it, R turns it 90°, Enter places it (or
     * builds the preview), Escape or Backspace leaves (or cancels the preview).
     * @return true if the key was consumed
     */
    public static boolean handleKeyInput(Minecraft mc, int key, int action) {
        HologramProject p = getFocusedProject();
        // Keys are handled only while transforming or previewing, with a focused project, a player
        // present and mc.f_91080_ null.
        if ((!transformMode && previewBuild == null) || p == null || mc == null || mc.f_91080_ != null || mc.f_91074_ == null) {
            return false;
        }
        // Moves act on both press (1) and repeat (2), so holding an arrow keeps moving the
        // hologram.
        if (action == 1 || action == 2) {
            Direction facing = mc.f_91074_.m_6350_();
            Direction right = facing.m_122427_();
            int[] move = switch (key) {
                // Forward and back follow the facing's horizontal steps, and the sideways moves
                // use the direction named right, so the arrows follow the player's view rather
                // than the world axes.
                case 265 -> new int[]{facing.m_122429_(), 0, facing.m_122431_()};
                case 264 -> new int[]{-facing.m_122429_(), 0, -facing.m_122431_()};
                case 262 -> new int[]{right.m_122429_(), 0, right.m_122431_()};
                case 263 -> new int[]{-right.m_122429_(), 0, -right.m_122431_()};
                case 266 -> new int[]{0, 1, 0};
                case 267 -> new int[]{0, -1, 0};
                default -> null;
            };
            if (move != null) {
                p.moveBy(move[0], move[1], move[2]);
                mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.5f);
                return true;
            }
        }
        // The remaining keys act only on a press, so holding R does not keep turning the build.
        if (action != 1) return false;
        if (key == 82) {
            p.rotate();
            mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.5f, 1.8f);
            // The message reports the new angle in degrees.
            mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.hud.msg_facing", p.getRotationDeg())), true);
            return true;
        }
        if (key == 257 || key == 335) {
            if (previewBuild != null) {
                // The build is sent before the preview is cleared. After that, focus falls back to
                // the focused projection, if there is one.
                sendBuild(previewBuild);
                previewBuild = null;
                mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.hud.msg_build_sent")), true);
            } else {
                // Placing a projection only leaves transform mode, since each move already changed
                // its anchor.
                transformMode = false;
                mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.hud.msg_placed", p.getAnchorPos().m_123344_())), true);
            }
            mc.f_91074_.m_5496_(SoundEvents.f_12496_, 0.6f, 1.2f);
            return true;
        }
        // Leaving a transform keeps the hologram where it was moved; only a preview is discarded.
        if (key == 256 || key == 259) {
            if (previewBuild != null) {
                previewBuild = null;
                mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.hud.msg_build_cancelled")), true);
            } else {
                transformMode = false;
            }
            mc.f_91074_.m_5496_(SoundEvents.f_11796_, 0.8f, 0.8f);
            return true;
        }
        return false;
    }

    /** Sends the preview to the server as a direct build, turned as it is shown. */
    private static void sendBuild(HologramProject p) {
        // One entry per ghost, in layout order.
        List<BuildPlacementPacket.VoxelData> list = new ArrayList<>(p.ghosts.size());
        for (Map.Entry<Long, BlockState> g : p.ghosts.entrySet()) {
            long k = g.getKey();
            // The offsets are relative to the anchor and already turned. The state goes as the
            // text written by BlockStateParser.m_116769_, so the receiver gets the exact rotated
            // properties.
            list.add(new BuildPlacementPacket.VoxelData((short) VoxelPos.unpackX(k), (short) VoxelPos.unpackY(k),
                    (short) VoxelPos.unpackZ(k), BlockStateParser.m_116769_(g.getValue())));
        }
        // The whole build goes in one packet, placed from the preview's current anchor.
        ModNetwork.sendToServer(new BuildPlacementPacket(p.getAnchorPos(), list));
    }
}
