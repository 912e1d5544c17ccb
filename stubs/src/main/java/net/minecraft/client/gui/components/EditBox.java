// Stand-in for Minecraft's EditBox (not the game's code): a one-line text field with a maximum
// length; typing and backspace while focused, focus by clicking it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() { return value; }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        m_94144_(value);
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!m_93696_() || c < ' ' || c == 127) return false;
        // Characters go on the end, with no cursor or selection, and '§' is accepted; the game's
        // field inserts at its cursor, replaces a selection and refuses '§'.
        if (value.length() < maxLength) value += c;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_()) return false;
        if (keyCode == 259 && !value.isEmpty()) value = value.substring(0, value.length() - 1);
        return keyCode == 259;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = m_5953_(mouseX, mouseY);
        m_93692_(inside);
        return inside;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280056_(font, value + (m_93696_() ? "_" : ""), m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0xFFE0E0E0, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {}
}
