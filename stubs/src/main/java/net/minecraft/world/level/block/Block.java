// Stand-in for Minecraft's Block (not the game's code): its properties, its interned states, its
// map colour and whether it hides its neighbours.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class Block implements ItemLike {
    private final MapColor mapColor;
    private final boolean occludes;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;
    private SoundType soundType;
    private Item item;

    public Block(int mapColor, boolean occludes, Property<?>... properties) {
        this.mapColor = new MapColor(mapColor);
        this.occludes = occludes;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.m_6908_().iterator().next());
        this.defaultState = stateOf(values);
    }

    /** The one state instance for these property values. */
    public BlockState stateOf(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, v -> new BlockState(this, v));
    }

    public boolean occludes() { return occludes; }

    public BlockState m_49966_() { return defaultState; }

    /** Display name, made from the registry path: "stone_bricks" reads "Stone Bricks". */
    public Component m_49954_() {
        // Minecraft returns a translatable component of the block's description id, so its name
        // follows the game language, unlike this literal text.
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        if (id == null) return Component.m_237113_("?");
        StringBuilder sb = new StringBuilder();
        for (String w : id.m_135815_().split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.m_237113_(sb.toString());
    }

    public MapColor m_284356_() { return mapColor; }

    /** The item that places this block. */
    @Override
    public Item m_5456_() {
        if (item == null) item = new BlockItem(this);
        return item;
    }

    public SoundType soundType() {
        if (soundType == null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
            String path = id != null ? id.m_135815_() : "block";
            // Each block gets its own block.<path>.break and .place sounds here, while Minecraft's
            // sound types are shared by many blocks, so stone bricks use the stone sounds.
            soundType = new SoundType(new SoundEvent("block." + path + ".break"), new SoundEvent("block." + path + ".place"));
        }
        return soundType;
    }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}"; }
}
