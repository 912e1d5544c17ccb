// Stand-in for Minecraft's AirBlock (not the game's code).
package net.minecraft.world.level.block;

public class AirBlock extends Block {
    public AirBlock() {
        super(0, false);
    }
}
