// Stand-in for Minecraft's GuiGraphics (not the game's code): records each text it draws, at its
// screen position after the pose and without its colour codes, for the launcher to print; fills
// and items draw nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public class GuiGraphics {
    /** A text drawn this frame. */
    public record Text(int x, int y, String text, int color) {}

    public final List<Text> texts = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() { return pose; }

    private void text(String text, float x, float y, int color) {
        Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(x, y, 0));
        texts.add(new Text(Math.round(p.x), Math.round(p.y), text.replaceAll("§.", ""), color));
    }

    /** Draws a string; returns its right end. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        text(text, x, y, color);
        return x + font.m_92895_(text);
    }

    public void m_280137_(Font font, String text, int centreX, int y, int color) {
        text(text, centreX - font.m_92895_(text) / 2f, y, color);
    }

    /**
     * The tooltip sits 12 right of and 12 above the mouse even past the screen edge; the game
     * shifts a tooltip that would overflow back inside the screen.
     */
    public void m_280557_(Font font, Component text, int x, int y) { text(text.getString(), x + 12, y - 12, 0xFFFFFFFF); }

    public void m_280666_(Font font, List<Component> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(lines.get(i).getString(), x + 12, y - 12 + i * 10, 0xFFFFFFFF);
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {}
    public void m_280637_(int x, int y, int width, int height, int color) {}
    public void m_280203_(ItemStack stack, int x, int y) {}
    public void m_280262_() {}
    public void m_280588_(int x1, int y1, int x2, int y2) {}
    public void m_280618_() {}
}
