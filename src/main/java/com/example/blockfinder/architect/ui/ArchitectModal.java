package com.example.blockfinder.architect.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A dialog drawn over the studio; while one is open it receives every input event. */
public interface ArchitectModal {
    void init(int screenWidth, int screenHeight, Font font);

    void render(GuiGraphics guiGraphics, int mouseX, int mouseY, int screenWidth, int screenHeight, Font font);

    boolean mouseClicked(double mouseX, double mouseY, int button);

    boolean mouseScrolled(double mouseX, double mouseY, double delta);

    boolean keyPressed(int keyCode, int scanCode, int modifiers);

    boolean charTyped(char codePoint, int modifiers);

    default boolean mouseReleased(double mouseX, double mouseY, int button) { return true; }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return true; }

    /** The dialog frame shared by the modals: dimmed screen, panel, title bar, close ✕. */
    static void renderFrame(GuiGraphics g, int x, int y, int w, int h, int screenWidth, int screenHeight,
                            String title, int mouseX, int mouseY, Font font) {
        g.m_280509_(0, 0, screenWidth, screenHeight, 0xD0000000);
        g.m_280509_(x, y, x + w, y + h, 0xF01E2129);
        g.m_280637_(x, y, w, h, 0xFF06B6D4);
        g.m_280509_(x, y, x + w, y + 22, 0xF5181A20);
        g.m_280509_(x, y + 22, x + w, y + 23, 0xFF2F3440);
        g.m_280056_(font, title, x + 10, y + 7, 0xFF93C5FD, false);
        boolean closeHover = isCloseHit(x, y, w, mouseX, mouseY);
        g.m_280056_(font, "✕", x + w - 18, y + 5, closeHover ? 0xFFFF7700 : 0xFF848E9F, false);
    }

    static boolean isCloseHit(int x, int y, int w, double mouseX, double mouseY) {
        return mouseX >= x + w - 18 && mouseX < x + w - 5 && mouseY >= y + 5 && mouseY < y + 18;
    }

    /** A filled button with a 0.75-scale centred label. */
    static void renderButton(GuiGraphics g, int x, int y, int w, int h, String text, int mouseX, int mouseY, Font font, int bgColor) {
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, hover ? lighten(bgColor) : bgColor);
        g.m_280637_(x, y, w, h, hover ? 0xFF00E5FF : 0xFF2F3440);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + (w - font.m_92895_(text) * 0.75f) / 2f, y + (h - 7) / 2f, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        g.m_280056_(font, text, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int lighten(int col) {
        int r = Math.min(255, ((col >> 16) & 0xFF) + 30);
        int g = Math.min(255, ((col >> 8) & 0xFF) + 30);
        int b = Math.min(255, (col & 0xFF) + 30);
        return (col & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
