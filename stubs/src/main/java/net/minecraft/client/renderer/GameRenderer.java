// Stand-in for Minecraft's GameRenderer (not the game's code).
package net.minecraft.client.renderer;

public class GameRenderer {
    /** The position-colour shader; the stand-in has none. */
    public static Object m_172811_() { return null; }
}
