// Stand-in for Minecraft's Screen (not the game's code): size and font set on init, widgets as
// children and renderables, clicks, drags, releases, scrolls, keys and characters dispatched to
// them, Escape closing. The modifier keys held are read from the stand-in keyboard below.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Stand-in keyboard: the modifier keys held now. */
    public static boolean shiftHeld, controlHeld, altHeld;

    public int f_96543_, f_96544_;
    protected Font f_96547_;
    protected Minecraft f_96541_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {}

    /** Sets the game, size and font, then lays the screen out. */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }

    protected void m_7856_() {}
    public void m_7861_() {}
    public void m_86600_() {}
    public boolean m_7043_() { return true; }

    /** Closes the screen. */
    public void m_7379_() { f_96541_.m_91152_(null); }

    public static boolean m_96638_() { return shiftHeld; }
    public static boolean m_96637_() { return controlHeld; }
    public static boolean m_96639_() { return altHeld; }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    /** Gives a widget the keyboard focus. */
    public void m_7522_(AbstractWidget widget) {
        if (focused != null && focused != widget) focused.m_93692_(false);
        focused = widget;
        if (widget != null) widget.m_93692_(true);
    }

    protected void m_169413_() {
        children.clear();
        focused = null;
    }

    public void m_280273_(GuiGraphics g) {}

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(children)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.m_6375_(mouseX, mouseY, button)) {
                m_7522_(w);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        // The release goes to the focused widget; the game's container gives it to the child under
        // the mouse.
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.m_5953_(mouseX, mouseY) && w.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes unconditionally and Tab moves no focus here; the game first asks
        // shouldCloseOnEsc and moves focus with Tab and the arrow keys.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }
}
