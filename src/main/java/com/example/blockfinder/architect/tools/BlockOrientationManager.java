package com.example.blockfinder.architect.tools;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * Holds the current placement orientation as one process-wide singleton. Every field always holds
 * a value, and the setters ignore null.
 */
public class BlockOrientationManager {
    private static final BlockOrientationManager INSTANCE = new BlockOrientationManager();

    public static BlockOrientationManager getInstance() {
        return INSTANCE;
    }

    private Direction facing = Direction.NORTH;
    private Half half = Half.BOTTOM;
    private SlabType slabType = SlabType.BOTTOM;
    private Direction.Axis axis = Direction.Axis.Y;
    private int rotation16 = 0; // 0..15

    /**
     * Labels for the 16 rotation slots: slot 0 is S, 4 is W, 8 is N and 12 is E.
     */
    private static final String[] COMPASS_16 = {
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW",
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE"
    };

    public Direction getFacing() { return facing; }
    public void setFacing(Direction facing) { if (facing != null) this.facing = facing; }

    public Half getHalf() { return half; }
    public void setHalf(Half half) { if (half != null) this.half = half; }

    public SlabType getSlabType() { return slabType; }
    public void setSlabType(SlabType slabType) { if (slabType != null) this.slabType = slabType; }

    public Direction.Axis getAxis() { return axis; }
    public void setAxis(Direction.Axis axis) { if (axis != null) this.axis = axis; }

    public int getRotation16() { return rotation16; }
    /**
     * Wraps any int into 0..15, negatives included: -1 becomes 15 and 17 becomes 1.
     */
    public void setRotation16(int rotation16) { this.rotation16 = ((rotation16 % 16) + 16) % 16; }

    public void rotateClockwise() {
        // A vertical facing stays as it is under a turn about the vertical axis.
        if (facing.m_122434_().m_122479_()) facing = facing.m_122427_();
        if (axis == Direction.Axis.Y) axis = Direction.Axis.X;
        else if (axis == Direction.Axis.X) axis = Direction.Axis.Z;
        else axis = Direction.Axis.Y;
        // Four of sixteen slots is a quarter turn; the mask wraps, so 14 becomes 2.
        rotation16 = (rotation16 + 4) & 15;
    }

    /**
     * Rotates by a single step in the given direction for the orientation
     * dimension that fits the block under the cursor.
     * <p>
     * Block-aware so each block gets the natural behaviour for its property:
     * slabs cycle bottom → top → double (and back), stairs/trapdoors cycle
     * their 8 attachment slots, single-axis blocks (logs, pillars) cycle the
     * axis, horizontal-facing blocks cycle the four cardinals, full-FACING
     * blocks (dispensers, observers, …) cycle through all six directions,
     * 16-rotation blocks (signs, banners) step by one sixteenth, and
     * everything else falls back to a facing cycle.
     *
     * @param delta       positive for clockwise, negative for counter-clockwise
     * @param sampleState the block under the cursor; used for property checks.
     *                    Pass {@code null} to use the fallback cycle.
     */
    public void rotateStep(int delta, BlockState sampleState) {
        rotateStep(delta, sampleState, true);
    }

    /**
     * Like {@link #rotateStep(int, BlockState)} with a runtime speed hint.
     * {@code fineStep=true} keeps the 16-step rotation path; {@code false}
     * uses a faster 8-step path for 16-rotation blocks such as signs/banners.
     */
    public void rotateStep(int delta, BlockState sampleState, boolean fineStep) {
        // Only the sign of delta matters. Each call moves one step (two rotation slots when not
        // fine), and zero does nothing.
        if (delta == 0) return;
        int step = delta > 0 ? 1 : -1;

        // Checks run in a fixed order and the first matching property wins. Stairs also carry a
        // horizontal facing, so the facing-plus-half case must come before the plain
        // horizontal-facing case.
        if (sampleState != null) {
            // Slab type cycle: bottom → top → double → bottom
            if (sampleState.m_61138_(BlockStateProperties.f_61397_)) {
                SlabType[] order = { SlabType.BOTTOM, SlabType.TOP, SlabType.DOUBLE };
                int idx = (slabType == SlabType.TOP) ? 1
                        : (slabType == SlabType.DOUBLE ? 2 : 0);
                slabType = order[((idx + step) % 3 + 3) % 3];
                // Half follows the slab type so a half-aware block picked next shows the same
                // side; DOUBLE maps to BOTTOM.
                half = (slabType == SlabType.TOP) ? Half.TOP : Half.BOTTOM;
                return;
            }
            // 16-rotation (signs, banners): one slot per step, two when not fine.
            if (sampleState.m_61138_(BlockStateProperties.f_61390_)) {
                // Coarse mode moves two slots, so going forward from 15 lands on 1.
                int rotDelta = fineStep ? step : step * 2;
                rotation16 = (((rotation16 + rotDelta) % 16) + 16) % 16;
                return;
            }
            // Axis-only blocks (logs, pillars, bone blocks): cycle Y → X → Z → Y
            if (sampleState.m_61138_(BlockStateProperties.f_61365_)) {
                Direction.Axis[] order = { Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z };
                int idx = (axis == Direction.Axis.X) ? 1
                        : (axis == Direction.Axis.Z ? 2 : 0);
                axis = order[((idx + step) % 3 + 3) % 3];
                return;
            }
            // Stairs / trapdoors: 8 combinations of facing × half.
            // Walk the four horizontal facings on the bottom half, then on the top half.
            if (sampleState.m_61138_(BlockStateProperties.f_61374_)
                    && sampleState.m_61138_(BlockStateProperties.f_61402_)) {
                Direction[] dirs = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
                // A facing that is not one of the four listed starts the walk from NORTH.
                int dirIdx = 0;
                for (int i = 0; i < dirs.length; i++) {
                    if (dirs[i] == facing) { dirIdx = i; break; }
                }
                // Slots 0-3 are the four facings on the bottom half and 4-7 the same on the top
                // half. WEST bottom (3) stepping forward gives NORTH top (4); NORTH bottom (0)
                // stepping back wraps to WEST top (7).
                int cur8 = dirIdx + (half == Half.TOP ? 4 : 0);
                int next8 = ((cur8 + step) % 8 + 8) % 8;
                facing = dirs[next8 % 4];
                half = (next8 >= 4) ? Half.TOP : Half.BOTTOM;
                return;
            }
            // Horizontal-facing-only (furnaces, blast furnaces, smokers):
            // cycle 4 cardinals.
            if (sampleState.m_61138_(BlockStateProperties.f_61374_)) {
                // A stored facing that fails this test is replaced by NORTH before stepping.
                Direction baseDir = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
                facing = step > 0 ? baseDir.m_122427_() : baseDir.m_122428_();
                return;
            }
            // Full FACING (dispensers, droppers, observers): all six
            // directions in fixed order.
            if (sampleState.m_61138_(BlockStateProperties.f_61372_)) {
                Direction[] dirs6 = { Direction.NORTH, Direction.EAST, Direction.SOUTH,
                        Direction.WEST, Direction.UP, Direction.DOWN };
                // A facing not in the list counts as NORTH.
                int idx = 0;
                for (int i = 0; i < dirs6.length; i++) {
                    if (dirs6[i] == facing) { idx = i; break; }
                }
                facing = dirs6[((idx + step) % 6 + 6) % 6];
                return;
            }
        }

        // No orientation-relevant property on this block — either unknown
        // block or a block with no orientation at all. Fall back to facing
        // cycle so the editor still has a sensible default.
        Direction baseDir = facing.m_122434_().m_122479_() ? facing : Direction.NORTH;
        // Facing, axis and rotation all advance together, so whichever of them the next placed
        // block uses has changed.
        facing = step > 0 ? baseDir.m_122427_() : baseDir.m_122428_();
        // Also nudge axis and rotation16.
        Direction.Axis[] axes = { Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z };
        int aIdx = (axis == Direction.Axis.X) ? 1 : (axis == Direction.Axis.Z ? 2 : 0);
        axis = axes[((aIdx + step) % 3 + 3) % 3];
        int rotDelta = fineStep ? step : step * 2;
        rotation16 = (((rotation16 + rotDelta) % 16) + 16) % 16;
    }

    public void toggleHalf() {
        // No block context: toggles both the half and the slab type.
        toggleHalf(null);
    }

    /**
     * Block-aware variant: only toggles a slab when the picked block actually
     * has the slab property. For other blocks such as stairs and trapdoors it
     * flips the {@code HALF} property instead of writing a slab type.
     */
    public void toggleHalf(BlockState sampleState) {
        if (sampleState != null && sampleState.m_61138_(BlockStateProperties.f_61397_)) {
            // Slabs toggle only between BOTTOM and TOP; a DOUBLE slab becomes BOTTOM.
            slabType = (slabType == SlabType.BOTTOM) ? SlabType.TOP : SlabType.BOTTOM;
            half = (slabType == SlabType.TOP) ? Half.TOP : Half.BOTTOM;
            return;
        }
        // For a non-slab block only the half flips. slabType changes only when no block is given.
        half = (half == Half.BOTTOM) ? Half.TOP : Half.BOTTOM;
        // No block context: keep slabType in sync as a best-effort
        if (sampleState == null) {
            slabType = (slabType == SlabType.BOTTOM) ? SlabType.TOP : SlabType.BOTTOM;
        }
    }

    public BlockState applyOrientation(BlockState base) {
        // Null in, null out. Properties the block lacks are left untouched.
        if (base == null) return null;
        BlockState state = base;

        // The horizontal-facing property takes precedence, so a block that has it never receives
        // the six-direction facing. When the stored facing fails the m_122479_ check, NORTH is
        // written.
        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            state = state.m_61124_(BlockStateProperties.f_61374_,
                    facing.m_122434_().m_122479_() ? facing : Direction.NORTH);
        } else if (state.m_61138_(BlockStateProperties.f_61372_)) {
            state = state.m_61124_(BlockStateProperties.f_61372_, facing);
        }

        if (state.m_61138_(BlockStateProperties.f_61390_)) {
            state = state.m_61124_(BlockStateProperties.f_61390_, rotation16 & 15);
        }
        if (state.m_61138_(BlockStateProperties.f_61402_)) {
            state = state.m_61124_(BlockStateProperties.f_61402_, half);
        }
        if (state.m_61138_(BlockStateProperties.f_61397_)) {
            state = state.m_61124_(BlockStateProperties.f_61397_, slabType);
        }
        if (state.m_61138_(BlockStateProperties.f_61365_)) {
            state = state.m_61124_(BlockStateProperties.f_61365_, axis);
        }
        // Reset stairs shape to STRAIGHT.
        if (state.m_61138_(BlockStateProperties.f_61398_)) {
            state = state.m_61124_(BlockStateProperties.f_61398_, StairsShape.STRAIGHT);
        }
        return state;
    }

    /**
     * Rotates only the given state and leaves the manager's stored orientation untouched.
     */
    public static BlockState rotateBlockState(BlockState state, boolean clockwise) {
        if (state == null) return null;
        return state.m_60717_(clockwise ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90);
    }

    public String getOrientationDisplay(BlockState state) {
        if (state == null) {
            // Without a block the label is always north, whatever facing is stored.
            return I18n.m_118938_("architect.orientation.north");
        }
        if (state.m_61138_(BlockStateProperties.f_61397_)) {
            if (slabType == SlabType.BOTTOM) {
                return I18n.m_118938_("architect.orientation.slab_bottom");
            }
            if (slabType == SlabType.TOP) {
                return I18n.m_118938_("architect.orientation.slab_top");
            }
            return I18n.m_118938_("architect.orientation.slab_double");
        }
        if (state.m_61138_(BlockStateProperties.f_61390_)) {
            // Each of the 16 slots is 22.5°; show the angle plus its compass
            // label (0 = S).
            int r16 = rotation16 & 15;
            // Tenths of a degree avoid floating point: slot 3 gives 675, shown as 67.5°; slot 2
            // gives 450, shown as 45°.
            int degX10 = r16 * 225;             // 22.5° = 225 tenths
            String degStr = (degX10 % 10 == 0)
                    ? (degX10 / 10) + "°"
                    : (degX10 / 10) + ".5°";
            return degStr + " (" + COMPASS_16[r16] + ")";
        }
        if (state.m_61138_(BlockStateProperties.f_61365_)) {
            if (axis == Direction.Axis.Y) {
                return I18n.m_118938_("architect.orientation.axis_y");
            }
            if (axis == Direction.Axis.X) {
                return I18n.m_118938_("architect.orientation.axis_x");
            }
            return I18n.m_118938_("architect.orientation.axis_z");
        }
        // The top-half suffix is added only for blocks with a half property whose stored half is
        // TOP; UP and DOWN never get it.
        String halfStr = state.m_61138_(BlockStateProperties.f_61402_) && half == Half.TOP
                ? I18n.m_118938_("architect.orientation.half_top")
                : "";
        return switch (facing) {
            case NORTH -> I18n.m_118938_("architect.orientation.north") + halfStr;
            case EAST -> I18n.m_118938_("architect.orientation.east") + halfStr;
            case SOUTH -> I18n.m_118938_("architect.orientation.south") + halfStr;
            case WEST -> I18n.m_118938_("architect.orientation.west") + halfStr;
            case UP -> I18n.m_118938_("architect.orientation.up");
            case DOWN -> I18n.m_118938_("architect.orientation.down");
            default -> facing.m_122433_() + halfStr;
        };
    }
}
