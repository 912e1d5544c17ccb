// Stand-in for Mojang's VertexFormat (not the game's code).
package com.mojang.blaze3d.vertex;

/**
 * Mode lists only DEBUG_LINES; the game's enum has several drawing modes.
 */
public class VertexFormat {
    public enum Mode { DEBUG_LINES }
}
