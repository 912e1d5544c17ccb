// Stand-in for Minecraft's RenderType (not the game's code).
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType TRANSLUCENT = new RenderType();
    private static final RenderType LINES = new RenderType();

    public static RenderType m_110466_() { return TRANSLUCENT; }
    public static RenderType m_110504_() { return LINES; }
}
