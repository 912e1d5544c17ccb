// Stand-in for Minecraft's AbstractWidget (not the game's code): a rectangle with a message that
// takes clicks while active and visible.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

public abstract class AbstractWidget {
    public int f_93618_, f_93619_;
    public boolean f_93623_ = true, f_93624_ = true;
    private final int x, y;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public int m_5711_() { return f_93618_; }

    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }

    public boolean m_93696_() { return focused; }
    public void m_93692_(boolean focused) { this.focused = focused; }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Hover state is not tracked here; the game's widget updates it before drawing.
        if (f_93624_) m_87963_(g, mouseX, mouseY, partialTick);
    }

    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    protected abstract void m_168797_(NarrationElementOutput output);

    protected void m_168802_(NarrationElementOutput output) {}

    public void m_5716_(double mouseX, double mouseY) {}

    public void m_7435_(SoundManager sounds) {
        sounds.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.0f, 1.0f));
    }

    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_7435_(Minecraft.m_91087_().m_91106_());
        m_5716_(mouseX, mouseY);
        return true;
    }

    /**
     * Releases and drags are always refused here; the game's widget takes both for the left button
     * and reports them handled.
     */
    public boolean m_6348_(double mouseX, double mouseY, int button) { return false; }
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean m_5534_(char codePoint, int modifiers) { return false; }
}
