// Stand-in for Mojang's BufferUploader (not the game's code): draws nothing.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {}
}
