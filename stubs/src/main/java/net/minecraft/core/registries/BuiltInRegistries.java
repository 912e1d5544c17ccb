// Stand-in for Minecraft's BuiltInRegistries (not the game's code): the block registry.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> f_256975_ = new Registry<>();

    static {
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {}
}
