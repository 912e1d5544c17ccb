// Stand-in for Minecraft's IntegerProperty (not the game's code).
package net.minecraft.world.level.block.state.properties;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    /**
     * Unlike Minecraft, there is no check that 0 ≤ min < max.
     */
    public IntegerProperty(String name, int min, int max) {
        super(name, IntStream.rangeClosed(min, max).boxed().collect(Collectors.toList()));
    }

    @Override
    public String m_6940_(Integer value) { return value.toString(); }
}
