// Stand-in for Minecraft's EnumProperty (not the game's code).
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> extends Property<T> {
    /**
     * This stub does not check value names; the game rejects two values with the same serialized
     * name.
     */
    public EnumProperty(String name, List<T> values) {
        super(name, values);
    }

    @Override
    public String m_6940_(T value) { return value.m_7912_(); }
}
