// Stand-in for Minecraft's registry (not the game's code): values by namespaced id, in order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** The id of a value, or null. */
    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    public Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    @Override
    public Iterator<T> iterator() { return byId.values().iterator(); }
}
