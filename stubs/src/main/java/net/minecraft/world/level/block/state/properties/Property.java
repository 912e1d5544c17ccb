// Stand-in for Minecraft's block state Property (not the game's code): a name and its values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String m_61708_() { return name; }

    public Collection<T> m_6908_() { return values; }

    /** The name of one value, as written in a block state string. */
    public abstract String m_6940_(T value);

    /** The value of that name, if any. */
    public Optional<T> m_6215_(String valueName) {
        for (T v : values) if (m_6940_(v).equals(valueName)) return Optional.of(v);
        return Optional.empty();
    }

    /**
     * Gives only the name, unlike Minecraft, whose toString also lists the value class and values.
     */
    @Override
    public String toString() { return name; }
}
