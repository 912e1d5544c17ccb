// Stand-in for Mojang's Lighting (not the game's code): a no-op.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    /** Lighting for flat item icons. */
    public static void m_84930_() {}
}
