/*
 * Declares the input and render calls a studio dialog must handle, and supplies the drawing pieces
 * they share. renderFrame and isCloseHit use the same close-glyph geometry, so a dialog draws with
 * one and hit-tests with the other; renderButton pairs with inside the same way. The default
 * release and drag handlers return true, so a dialog that ignores them still consumes those
 * events.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;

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
        g.m_280509_(x, y, x + w, y + h, ArchitectTheme.PANEL_BG);
        g.m_280637_(x, y, w, h, ArchitectTheme.ACCENT_CYAN);
        // The title bar fills the top 22 pixels, with a one-pixel line under it at y + 22.
        g.m_280509_(x, y, x + w, y + 22, ArchitectTheme.PANEL_HEADER_BG);
        g.m_280509_(x, y + 22, x + w, y + 23, ArchitectTheme.PANEL_BORDER);
        g.m_280056_(font, title, x + 10, y + 7, ArchitectTheme.TEXT_ACTIVE, false);
        boolean closeHover = isCloseHit(x, y, w, mouseX, mouseY);
        g.m_280056_(font, "✕", x + w - 18, y + 5, closeHover ? ArchitectTheme.ACCENT_ORANGE : ArchitectTheme.TEXT_MUTED, false);
    }

    static boolean isCloseHit(int x, int y, int w, double mouseX, double mouseY) {
        // The 13 by 13 area from x + w - 18 and y + 5 matches where renderFrame draws the close
        // glyph; move one and the other must follow.
        return mouseX >= x + w - 18 && mouseX < x + w - 5 && mouseY >= y + 5 && mouseY < y + 18;
    }

    /** A filled button with a 0.75-scale centred label. */
    static void renderButton(GuiGraphics g, int x, int y, int w, int h, String text, int mouseX, int mouseY, Font font, int bgColor) {
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        g.m_280509_(x, y, x + w, y + h, hover ? lighten(bgColor) : bgColor);
        g.m_280637_(x, y, w, h, hover ? 0xFF00E5FF : ArchitectTheme.PANEL_BORDER);
        g.m_280168_().m_85836_();
        // The label is drawn at 0,0 after this shift and a 0.75 scale, so the shift centres the
        // scaled width: a label 40 wide in a button 80 wide starts at x + 25.
        g.m_280168_().m_252880_(x + (w - font.m_92895_(text) * 0.75f) / 2f, y + (h - 7) / 2f, 0);
        g.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        g.m_280056_(font, text, 0, 0, 0xFFFFFFFF, false);
        g.m_280168_().m_85849_();
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Ranges are half-open, so the pixel at x + w belongs to the next control, not this one.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int lighten(int col) {
        // Each colour channel gains 30, capped at 255, and alpha is kept: 0xFF202020 becomes
        // 0xFF3E3E3E.
        int r = Math.min(255, ((col >> 16) & 0xFF) + 30);
        int g = Math.min(255, ((col >> 8) & 0xFF) + 30);
        int b = Math.min(255, (col & 0xFF) + 30);
        return (col & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
