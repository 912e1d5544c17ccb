/*
 * Runs a single live-import session held entirely in static fields. startAdjustMode stores the
 * region (anchor, three clamped sizes, a quarter-turn rotation and two flags) along with the
 * target volume and history. handleKeyInput then routes keys to the nudge, resize, rotate and snap
 * methods, which edit those fields. Each region edit sets countDirty, so tickCount, called with
 * the game time, rescans the box and refreshes the cached count. Confirming passes the current
 * fields to captureIntoVolume, which copies world states into the volume through HologramManager's
 * rotation helpers and records one history action. Cancelling only ends the session.
 */
package com.example.blockfinder.architect.hologram;

import com.example.blockfinder.architect.ArchitectStudioScreen;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelVolume;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Live capture workflow: adjust a world-scan "ghost" in real time, then capture into the canvas.
 *
 * <p>Uses arrow keys (relative to player facing) and Page Up/Down, +/- keys for uniform resize, R to rotate,
 * N/P to snap anchor to look target / player feet, Enter to confirm and Backspace/Escape to cancel.</p>
 */
public final class WorldImportManager {

    /**
     * Upper bound for each region dimension, enforced by clampDim; at 64 a full scan or capture
     * touches 64*64*64 = 262144 positions.
     */
    public static final int MAX_DIM = 64;

    /**
     * Gates tickCount, confirmAndImport, cancel and handleKeyInput; it is set only by
     * startAdjustMode and cleared by reset, confirmAndImport and cancel.
     */
    private static boolean active = false;
    private static BlockPos anchorPos = BlockPos.f_121853_;
    /**
     * Region extents along world axes from the anchor, kept within 1..MAX_DIM through clampDim;
     * they are unrotated sizes, so rotation never changes which blocks are scanned.
     */
    private static int sizeX = 16;
    private static int sizeY = 16;
    private static int sizeZ = 16;
    /**
     * Holds one of 0, 90, 180 or 270, since startAdjustMode normalizes it and rotate adds 90
     * modulo 360.
     */
    private static int rotationDeg = 0;
    private static boolean ignoreAir = true;
    private static boolean autoResizeCanvas = true;

    /**
     * Capture destination for the current session; confirm, cancel and reset drop both references.
     */
    private static VoxelVolume targetVolume = null;
    private static HistoryManager targetHistory = null;

    /**
     * countDirty forces the next tickCount to rescan; lastCountTick starts at -100, so the time
     * test passes even at game time 0, and reset leaves it untouched.
     */
    private static int cachedNonAirCount = 0;
    private static boolean countDirty = true;
    private static long lastCountTick = -100L;

    private WorldImportManager() {}

    public static void startAdjustMode(BlockPos anchor, int sx, int sy, int sz,
                                       int rotation, boolean ignoreAirBlocks, boolean autoResize,
                                       VoxelVolume volume, HistoryManager history) {
        // Turns off HologramManager's transform mode before this session takes over the keys.
        HologramManager.setTransformMode(false);
        WorldImportManager.anchorPos = anchor != null ? anchor : BlockPos.f_121853_;
        WorldImportManager.sizeX = clampDim(sx);
        WorldImportManager.sizeY = clampDim(sy);
        WorldImportManager.sizeZ = clampDim(sz);
        // Normalizes any int, negatives included, into 0..359: -90 % 360 = -90, plus 360 gives
        // 270, and 270 % 360 stays 270.
        WorldImportManager.rotationDeg = ((rotation % 360) + 360) % 360;
        WorldImportManager.ignoreAir = ignoreAirBlocks;
        WorldImportManager.autoResizeCanvas = autoResize;
        WorldImportManager.targetVolume = volume;
        WorldImportManager.targetHistory = history;
        WorldImportManager.active = true;
        // The count is also computed just below when a level exists, yet countDirty stays true, so
        // the first tickCount rescans again.
        WorldImportManager.countDirty = true;
        WorldImportManager.cachedNonAirCount = 0;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) {
            recountNonAirBlocks(mc.f_91073_);
        }
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.55f, 1.4f);
            mc.f_91074_.m_213846_(Component.m_237113_(I18n.m_118938_("architect.world_import.live_started")));
            mc.f_91074_.m_213846_(Component.m_237113_(I18n.m_118938_("architect.world_import.live_hint")));
        }
        // Passes null to m_91152_; confirmAndImport later passes a new ArchitectStudioScreen to
        // the same method.
        mc.m_91152_(null);
    }

    public static boolean isActive() {
        return active;
    }

    public static BlockPos getAnchorPos() {
        return anchorPos;
    }

    public static int getSizeX() {
        return sizeX;
    }

    public static int getSizeY() {
        return sizeY;
    }

    public static int getSizeZ() {
        return sizeZ;
    }

    public static int getRotationDeg() {
        return rotationDeg;
    }

    public static boolean isIgnoreAir() {
        return ignoreAir;
    }

    public static boolean isAutoResizeCanvas() {
        return autoResizeCanvas;
    }

    public static int getCachedNonAirCount() {
        return cachedNonAirCount;
    }

    /**
     * Ends the session silently; anchor, sizes, rotation and flags keep their values until the
     * next startAdjustMode.
     */
    public static void reset() {
        active = false;
        targetVolume = null;
        targetHistory = null;
        cachedNonAirCount = 0;
        countDirty = true;
    }

    /**
     * Moves the anchor horizontally only: forward scales the facing's X and Z steps, strafe scales
     * the steps of the direction held in right, and both are summed. A null facing falls back to
     * NORTH.
     */
    public static void nudgeRelative(Direction playerFacing, int forward, int strafe) {
        if (playerFacing == null) {
            playerFacing = Direction.NORTH;
        }
        int dx = playerFacing.m_122429_() * forward;
        int dz = playerFacing.m_122431_() * forward;
        Direction right = playerFacing.m_122427_();
        dx += right.m_122429_() * strafe;
        dz += right.m_122431_() * strafe;
        anchorPos = anchorPos.m_7918_(dx, 0, dz);
        countDirty = true;
    }

    public static void nudgeY(int dy) {
        // Vertical moves ignore facing, and the resulting Y is not clamped.
        anchorPos = anchorPos.m_7918_(0, dy, 0);
        countDirty = true;
    }

    /** Resize along the player's width/depth in facing space, and height on Y. */
    public static void resizeRelative(Direction playerFacing, int dWidth, int dDepth, int dHeight) {
        if (playerFacing == null) {
            playerFacing = Direction.NORTH;
        }
        // Width runs across the view and depth along it, so facing on the Z axis maps width to X
        // and depth to Z, while facing on X swaps them; e.g. facing EAST with dWidth=1 grows
        // sizeZ. Clamping silently absorbs growth past 64 or shrinking below 1.
        if (playerFacing.m_122434_() == Direction.Axis.Z) {
            sizeX = clampDim(sizeX + dWidth);
            sizeZ = clampDim(sizeZ + dDepth);
        } else {
            sizeZ = clampDim(sizeZ + dWidth);
            sizeX = clampDim(sizeX + dDepth);
        }
        sizeY = clampDim(sizeY + dHeight);
        countDirty = true;
    }

    public static void resizeUniform(int delta) {
        sizeX = clampDim(sizeX + delta);
        sizeY = clampDim(sizeY + delta);
        sizeZ = clampDim(sizeZ + delta);
        countDirty = true;
    }

    public static void rotate() {
        // Leaves the count clean because the scan uses unrotated sizes, so rotation never changes
        // the counted blocks.
        rotationDeg = (rotationDeg + 90) % 360;
    }

    public static void snapToLook(Minecraft mc) {
        // Only a block hit moves the anchor; any other hit type returns with no change and no
        // feedback.
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            anchorPos = ((BlockHitResult) mc.f_91077_).m_82425_();
            countDirty = true;
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5496_(SoundEvents.f_12275_, 0.5f, 1.8f);
                mc.f_91074_.m_5661_(
                        Component.m_237113_(I18n.m_118938_("architect.hud.msg_snapped", anchorPos.m_123344_())), true);
            }
        }
    }

    public static void snapToPlayer(Minecraft mc) {
        if (mc.f_91074_ != null) {
            // The block position from m_20183_ becomes the new anchor corner.
            anchorPos = mc.f_91074_.m_20183_();
            countDirty = true;
            mc.f_91074_.m_5496_(SoundEvents.f_12275_, 0.5f, 1.6f);
            mc.f_91074_.m_5661_(
                    Component.m_237113_(I18n.m_118938_("architect.hud.msg_snapped", anchorPos.m_123344_())), true);
        }
    }

    /** Recount non-air blocks when the region changed, otherwise once per second while active. */
    public static void tickCount(Level level, long gameTime) {
        if (!active || level == null) {
            return;
        }
        // Rescans when dirty, otherwise once 20 or more game ticks have passed: with the last scan
        // at 100, time 119 skips and time 120 rescans.
        if (countDirty || gameTime - lastCountTick >= 20L) {
            lastCountTick = gameTime;
            countDirty = false;
            recountNonAirBlocks(level);
        }
    }

    /**
     * Scans the unrotated box from the anchor toward positive X, Y and Z with one reused mutable
     * cursor, and counts states failing m_60795_; the total replaces cachedNonAirCount outright.
     */
    private static void recountNonAirBlocks(Level level) {
        int count = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int ax = anchorPos.m_123341_();
        int ay = anchorPos.m_123342_();
        int az = anchorPos.m_123343_();
        for (int y = 0; y < sizeY; y++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int x = 0; x < sizeX; x++) {
                    cursor.m_122178_(ax + x, ay + y, az + z);
                    if (!level.m_8055_(cursor).m_60795_()) {
                        count++;
                    }
                }
            }
        }
        cachedNonAirCount = count;
    }

    public static void confirmAndImport(Minecraft mc) {
        if (!active || mc == null) {
            return;
        }
        ClientLevel level = mc.f_91073_;
        // Without a level or a volume, nothing is captured and the session ends through reset with
        // no message.
        if (level == null || targetVolume == null) {
            reset();
            return;
        }

        // Uses the session fields as adjusted so far, including rotation and both flags.
        int imported = captureIntoVolume(level, anchorPos, sizeX, sizeY, sizeZ, rotationDeg,
                ignoreAir, autoResizeCanvas, targetVolume, targetHistory);

        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12496_, 0.7f, 1.25f);
            mc.f_91074_.m_5661_(
                    Component.m_237113_(I18n.m_118938_("architect.world_import.imported_chat", imported)), false);
        }

        // The session is cleared before the studio screen opens, so the new screen sees isActive()
        // as false.
        active = false;
        targetVolume = null;
        targetHistory = null;
        mc.m_91152_(new ArchitectStudioScreen());
    }

    public static void cancel(Minecraft mc) {
        // Does nothing outside a session; a null mc still ends the session and only skips the
        // sound and message.
        if (!active) {
            return;
        }
        active = false;
        targetVolume = null;
        targetHistory = null;
        if (mc != null && mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_11796_, 0.8f, 0.8f);
            mc.f_91074_.m_5661_(
                    Component.m_237113_(I18n.m_118938_("architect.world_import.live_cancelled")), true);
        }
    }

    /** Captures world blocks into the volume; returns non-air blocks written. */
    public static int captureIntoVolume(ClientLevel level, BlockPos anchor, int sx, int sy, int sz,
                                        int rotDeg, boolean ignoreAirBlocks, boolean autoResize,
                                        VoxelVolume volume, HistoryManager history) {
        // Rotations of 90 or 270 swap the horizontal extents: sx=10, sy=5, sz=4 at 90 degrees
        // gives an output of 4 x 5 x 10.
        int normRot = ((rotDeg % 360) + 360) % 360;
        int outX = (normRot == 90 || normRot == 270) ? sz : sx;
        int outY = sy;
        int outZ = (normRot == 90 || normRot == 270) ? sx : sz;

        // With autoResize, the volume is resized only when the rotated extents differ, and the
        // history is cleared so no earlier action stays on it; without autoResize the size is
        // kept, and cells landing outside are skipped below.
        if (autoResize && (volume.getSizeX() != outX || volume.getSizeY() != outY || volume.getSizeZ() != outZ)) {
            volume.resize(outX, outY, outZ);
            if (history != null) {
                history.clear();
            }
        }

        // Collects every cell change of this capture, to be pushed as one action at the end.
        HistoryManager.VoxelAction action = new HistoryManager.VoxelAction("World Import");
        int importedCount = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = 0; x < sx; x++) {
            for (int y = 0; y < sy; y++) {
                for (int z = 0; z < sz; z++) {
                    cursor.m_122178_(anchor.m_123341_() + x, anchor.m_123342_() + y, anchor.m_123343_() + z);
                    BlockState worldState = level.m_8055_(cursor);
                    // With ignoreAirBlocks false, states passing m_60795_ are still written over
                    // the destination cell and recorded in the action, but they are not counted.
                    if (worldState.m_60795_() && ignoreAirBlocks) {
                        continue;
                    }
                    // The destination comes from getRotatedOffset using the source extents sx and
                    // sz; any cell placed outside the volume is dropped.
                    BlockPos dest = HologramManager.getRotatedOffset(x, y, z, sx, sz, normRot);
                    if (!volume.isInside(dest.m_123341_(), dest.m_123342_(), dest.m_123343_())) {
                        continue;
                    }
                    // Only states failing m_60795_ go through rotateBlockState; the rest are
                    // written exactly as read.
                    BlockState oriented = worldState.m_60795_() ? worldState
                            : HologramManager.rotateBlockState(worldState, normRot);
                    // The old state is read before the write, so the delta holds both sides of
                    // each change.
                    BlockState oldState = volume.getBlock(dest.m_123341_(), dest.m_123342_(), dest.m_123343_());
                    volume.setBlock(dest.m_123341_(), dest.m_123342_(), dest.m_123343_(), oriented);
                    action.addDelta(dest.m_123341_(), dest.m_123342_(), dest.m_123343_(), oldState, oriented);
                    if (!oriented.m_60795_()) {
                        importedCount++;
                    }
                }
            }
        }

        // An empty action, such as when every cell was skipped, is not pushed.
        if (history != null && !action.isEmpty()) {
            history.pushAction(action);
        }
        return importedCount;
    }

    /** @return true if the key was consumed by live import mode */
    public static boolean handleKeyInput(Minecraft mc, int key, int action, boolean shiftDown) {
        // Keys are consumed only during a session, while f_91080_ is null and a player exists;
        // otherwise returning false leaves the key to other handlers.
        if (!active || mc == null || mc.f_91080_ != null || mc.f_91074_ == null) {
            return false;
        }
        // Action 1 or 2 lets held keys repeat moves and resizes; the one-shot commands below
        // accept action 1 only.
        boolean isPressOrRepeat = action == 1 || action == 2;
        Direction facing = mc.f_91074_.m_6350_();

        if (isPressOrRepeat) {
            // With shift, the six keys that nudge below resize instead: the sideways pair changes
            // width, the forward/back pair changes depth and the vertical pair changes height.
            if (shiftDown) {
                if (key == 262) {
                    resizeRelative(facing, 1, 0, 0);
                    notifySize(mc, 1.55f);
                    return true;
                } else if (key == 263) {
                    resizeRelative(facing, -1, 0, 0);
                    notifySize(mc, 1.35f);
                    return true;
                } else if (key == 265) {
                    resizeRelative(facing, 0, 1, 0);
                    notifySize(mc, 1.6f);
                    return true;
                } else if (key == 264) {
                    resizeRelative(facing, 0, -1, 0);
                    notifySize(mc, 1.3f);
                    return true;
                } else if (key == 266) {
                    resizeRelative(facing, 0, 0, 1);
                    notifySize(mc, 1.8f);
                    return true;
                } else if (key == 267) {
                    resizeRelative(facing, 0, 0, -1);
                    notifySize(mc, 1.2f);
                    return true;
                }
            } else {
                // Without shift, one pair moves the anchor along the facing, one strafes and one
                // moves it vertically, one block per press or repeat, each with its own pitch.
                if (key == 265) {
                    nudgeRelative(facing, 1, 0);
                    mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.6f);
                    return true;
                } else if (key == 264) {
                    nudgeRelative(facing, -1, 0);
                    mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.4f);
                    return true;
                } else if (key == 263) {
                    nudgeRelative(facing, 0, -1);
                    mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.5f);
                    return true;
                } else if (key == 262) {
                    nudgeRelative(facing, 0, 1);
                    mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.5f);
                    return true;
                } else if (key == 266) {
                    nudgeY(1);
                    mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.8f);
                    return true;
                } else if (key == 267) {
                    nudgeY(-1);
                    mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, 1.2f);
                    return true;
                }
            }

            // These uniform-resize keys are not matched in either branch above, so they work with
            // or without shift.
            if (key == 61 || key == 334) {
                resizeUniform(1);
                notifySize(mc, 1.7f);
                return true;
            } else if (key == 45 || key == 333) {
                resizeUniform(-1);
                notifySize(mc, 1.25f);
                return true;
            }
        }

        // These fire once per press and never on repeat, so holding a key cannot rotate repeatedly
        // or confirm twice.
        if (action == 1) {
            if (key == 82) {
                rotate();
                mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.5f, 1.8f);
                mc.f_91074_.m_5661_(
                        Component.m_237113_(I18n.m_118938_("architect.hud.msg_facing", rotationDeg)), true);
                return true;
            } else if (key == 78) {
                snapToLook(mc);
                return true;
            } else if (key == 80) {
                snapToPlayer(mc);
                return true;
            } else if (key == 257 || key == 335) {
                confirmAndImport(mc);
                return true;
            } else if (key == 259 || key == 256) {
                cancel(mc);
                return true;
            }
        }
        // Any other key or action value is left unconsumed.
        return false;
    }

    /**
     * Feedback after each resize: a pitched sound and a toast with the clamped sizes, which show
     * no change when a limit was hit.
     */
    private static void notifySize(Minecraft mc, float pitch) {
        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.35f, pitch);
            mc.f_91074_.m_5661_(
                    Component.m_237113_(I18n.m_118938_(
                            "architect.world_import.live_size_toast", sizeX, sizeY, sizeZ)),
                    true);
        }
    }

    private static int clampDim(int v) {
        // Clamps into 1..MAX_DIM: 0 becomes 1 and 100 becomes 64.
        return Math.max(1, Math.min(MAX_DIM, v));
    }
}
