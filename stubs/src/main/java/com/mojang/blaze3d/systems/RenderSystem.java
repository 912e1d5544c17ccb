// Stand-in for Mojang's RenderSystem (not the game's code): every call is a no-op.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Vector3f;

public final class RenderSystem {
    private RenderSystem() {}

    public static void disableDepthTest() {}
    public static void enableDepthTest() {}
    public static void enableBlend() {}
    public static void defaultBlendFunc() {}
    public static void setShader(Supplier<?> shader) {}
    public static void clear(int mask, boolean onOsx) {}
    public static void depthFunc(int func) {}
    public static void depthMask(boolean mask) {}
    public static void setShaderLights(Vector3f a, Vector3f b) {}
}
