// Stand-in for Minecraft's StringRepresentable (not the game's code).
package net.minecraft.util;

public interface StringRepresentable {
    /** The name used in block state strings. */
    String m_7912_();
}
