// Stand-in for Minecraft's BlockStateProperties (not the game's code): the properties the mod reads.
// The first value of each list is the default of a block that has the property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * Minecraft lists enum values in enum order, so axis runs X, Y, Z, and sets each block's default
 * apart; here the list order picks the default.
 */
public final class BlockStateProperties {
    /** axis */
    public static final EnumProperty<Direction.Axis> f_61365_ = new EnumProperty<>("axis", List.of(Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z));
    /** facing, all six directions */
    public static final DirectionProperty f_61372_ = new DirectionProperty("facing", List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.UP, Direction.DOWN));
    /** facing, horizontal only */
    public static final DirectionProperty f_61374_ = new DirectionProperty("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    /** rotation, 0..15 */
    public static final IntegerProperty f_61390_ = new IntegerProperty("rotation", 0, 15);
    /** type of a slab */
    public static final EnumProperty<SlabType> f_61397_ = new EnumProperty<>("type", List.of(SlabType.BOTTOM, SlabType.TOP, SlabType.DOUBLE));
    /** shape of a stair */
    public static final EnumProperty<StairsShape> f_61398_ = new EnumProperty<>("shape", List.of(StairsShape.values()));
    /** half */
    public static final EnumProperty<Half> f_61402_ = new EnumProperty<>("half", List.of(Half.BOTTOM, Half.TOP));

    private BlockStateProperties() {}
}
