/*
 * Stores palette weights in a map holding only blocks whose weight was ever changed; getWeight
 * falls back to 1 for any other block. So incrementing an unseen block stores 2, and decrementing
 * a block at weight 1 stores 1 again.
 */
package com.example.blockfinder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;

/**
 * Per-block palette weights: how often the random and gradient colour modes pick a block relative
 * to the others in its palette. Every block weighs 1 until changed, and never less.
 */
public final class WorldEditExporter {
    private static final Map<Block, Integer> WEIGHTS = new HashMap<>();

    private WorldEditExporter() {}

    public static int getWeight(Block block) {
        return WEIGHTS.getOrDefault(block, 1);
    }

    public static void incrementWeight(Block block) {
        WEIGHTS.put(block, getWeight(block) + 1);
    }

    public static void decrementWeight(Block block) {
        WEIGHTS.put(block, Math.max(1, getWeight(block) - 1));
    }
}
