// Stand-in for Minecraft's LevelRenderer (not the game's code): draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public class LevelRenderer {
    /** A line box. */
    public static void m_109608_(PoseStack pose, VertexConsumer buffer, double x1, double y1, double z1,
                                 double x2, double y2, double z2, float r, float g, float b, float a) {}
}
