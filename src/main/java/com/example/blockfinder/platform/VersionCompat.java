/*
 * Wraps the buffer calls for drawing batches of debug lines, and a buffer source that scales
 * alpha. A line batch runs beginDebugLines, then addLine any number of times, then endDebugLines
 * once with the same buffer; each addLine writes two vertices making one segment.
 * createAlphaBufferSource wraps every buffer its source hands out in an AlphaConsumer, which
 * forwards each call unchanged except for the alpha of colors.
 */
package com.example.blockfinder.platform;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/** Immediate-mode line drawing and an alpha-scaling buffer source, on the game's drawing API. */
public final class VersionCompat {
    private VersionCompat() {}

    public static BufferBuilder beginDebugLines() {
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        return buffer;
    }

    public static void addLine(BufferBuilder buffer, Matrix4f matrix, float x1, float y1, float z1,
                               float x2, float y2, float z2, float r, float g, float b, float a) {
        // Both endpoints get the same color and are transformed by the same matrix, so a segment
        // never blends between colors.
        buffer.m_252986_(matrix, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
    }

    /** Ends the batch; draws it only when {@code drawIfAny} says lines were added. */
    public static void endDebugLines(BufferBuilder buffer, boolean drawIfAny) {
        // The batch is ended in both branches; drawIfAny only picks between drawing the result and
        // releasing it.
        BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
        if (drawIfAny) {
            RenderSystem.setShader(GameRenderer::m_172811_);
            BufferUploader.m_231202_(rendered);
        } else {
            rendered.m_231200_();
        }
    }

    /** Draws through {@code source} with every vertex's alpha scaled by {@code alpha}. */
    public static MultiBufferSource createAlphaBufferSource(MultiBufferSource source, float alpha) {
        // A fresh wrapper is made each time a buffer is asked for, around whatever the inner
        // source returns for that type.
        return type -> new AlphaConsumer(source.m_6299_(type), alpha);
    }

    private record AlphaConsumer(VertexConsumer inner, float alpha) implements VertexConsumer {
        /**
         * Every chained method returns the wrapper, not inner, so later calls in a chain still
         * pass through it.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { inner.m_5483_(x, y, z); return this; }
        /**
         * Alpha is scaled and truncated: 200 × 0.5 = 100 and 255 × 0.3 = 76.5 becomes 76.
         */
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { inner.m_6122_(r, g, b, (int) (a * alpha)); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { inner.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { inner.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { inner.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { inner.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { inner.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { inner.m_7404_(r, g, b, (int) (a * alpha)); }
        @Override public void m_141991_() { inner.m_141991_(); }
    }
}
