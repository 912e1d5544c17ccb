// Stand-in for Minecraft's HitResult (not the game's code): what the crosshair is on.
package net.minecraft.world.phys;

public abstract class HitResult {
    /**
     * Minecraft's Type also has ENTITY.
     */
    public enum Type { MISS, BLOCK }

    public abstract Type m_6662_();
}
