// Stand-in for Minecraft's MapColor (not the game's code): a block's colour on a map, as RGB.
package net.minecraft.world.level.material;

public class MapColor {
    public final int f_283871_;

    public MapColor(int rgb) { this.f_283871_ = rgb; }
}
