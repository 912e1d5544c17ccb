/*
 * Builds a map from every block in the registry to an AWT Color, made from the packed RGB value of
 * the block's map colour. It is built once, when the class is first used, and callers read
 * BLOCK_COLOR_CACHE directly.
 */
package com.example.blockfinder;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/** The colour of each registered block, taken from its map colour. */
public final class ColorAnalyzer {
    public static final Map<Block, Color> BLOCK_COLOR_CACHE = new HashMap<>();

    static {
        for (Block block : BuiltInRegistries.f_256975_) {
            BLOCK_COLOR_CACHE.put(block, new Color(block.m_284356_().f_283871_));
        }
    }

    private ColorAnalyzer() {}
}
