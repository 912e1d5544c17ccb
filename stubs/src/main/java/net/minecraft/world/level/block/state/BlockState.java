// Stand-in for Minecraft's BlockState (not the game's code). One instance per block and property
// values (the mod compares states with ==); setting a value returns the interned neighbour state.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.AirBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block m_60734_() { return block; }

    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

    public boolean m_61138_(Property<?> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateOf(next);
    }

    /** Is air. */
    public boolean m_60795_() { return block instanceof AirBlock; }

    public RenderShape m_60799_() { return m_60795_() ? RenderShape.INVISIBLE : RenderShape.MODEL; }

    /** Can occlude its neighbours. */
    public boolean m_60815_() { return block.occludes(); }

    /** Has a shape smaller than a full cube (stairs, half slabs). */
    public boolean m_60787_() {
        if (values.containsKey(BlockStateProperties.f_61398_)) return true;
        return values.containsKey(BlockStateProperties.f_61397_) && values.get(BlockStateProperties.f_61397_) != SlabType.DOUBLE;
    }

    /** A full opaque cube. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_60815_() && !m_60787_(); }

    /** Turns facing, 16-step rotation and horizontal axis by a rotation. */
    public BlockState m_60717_(Rotation rotation) {
        BlockState s = this;
        if (s.m_61138_(BlockStateProperties.f_61374_)) s = s.m_61124_(BlockStateProperties.f_61374_, rotation.m_55954_(s.m_61143_(BlockStateProperties.f_61374_)));
        if (s.m_61138_(BlockStateProperties.f_61372_)) s = s.m_61124_(BlockStateProperties.f_61372_, rotation.m_55954_(s.m_61143_(BlockStateProperties.f_61372_)));
        if (s.m_61138_(BlockStateProperties.f_61390_)) s = s.m_61124_(BlockStateProperties.f_61390_, rotation.m_55949_(s.m_61143_(BlockStateProperties.f_61390_), 16));
        if (s.m_61138_(BlockStateProperties.f_61365_) && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
            Direction.Axis a = s.m_61143_(BlockStateProperties.f_61365_);
            if (a != Direction.Axis.Y) s = s.m_61124_(BlockStateProperties.f_61365_, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return s;
    }

    public SoundType m_60827_() { return block.soundType(); }

    /** "namespace:path[name=value,...]". */
    @Override
    public String toString() {
        // Minecraft prefixes the block's own text, giving Block{minecraft:oak_log}[axis=y], where
        // this gives minecraft:oak_log[axis=y].
        String id = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(block));
        if (values.isEmpty()) return id;
        return id + values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }
}
