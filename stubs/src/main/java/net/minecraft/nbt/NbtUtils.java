// Stand-in for Minecraft's NbtUtils (not the game's code): a block state as {Name, Properties}.
package net.minecraft.nbt;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag m_129202_(BlockState state) {
        CompoundTag tag = new CompoundTag();
        // An unregistered block gets the name "null" in this stub; the game's block registry falls
        // back to its default id instead.
        tag.m_128359_("Name", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_())));
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : state.m_61148_().entrySet()) {
                props.m_128359_(e.getKey().m_61708_(), name(e.getKey(), e.getValue()));
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.m_6940_((T) v);
    }
}
