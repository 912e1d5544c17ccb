package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class CadIconButton extends AbstractWidget {
    private final OnPress onPress;
    private OnPress onRightClick;
    private String iconGlyph;
    private Component tooltipComponent;
    private List<Component> multiLineTooltip = null;
    private Supplier<List<Component>> dynamicTooltipSupplier = null;
    private boolean activeState = false;
    /**
     * Only the whole-button tint, border and accent bar depend on these flags. Click handling
     * ignores them.
     */
    private boolean hasSubMenu = false;             // draw dropdown arrow in corner
    private boolean flatInCapsule = false;          // let parent capsule draw it
    private boolean deferTooltip = false;           // caller draws tooltip later
    /**
     * Because 0 means "default", a fully transparent black cannot be chosen as a custom color.
     */
    private int customTextColor = 0;                // 0 = default icon color

    /** Click handler invoked with the pressed button. */
    public interface OnPress {
        void onPress(CadIconButton button);
    }

    public CadIconButton(int x, int y, int width, int height, String iconGlyph, Component tooltip, OnPress onPress) {
        // The widget message starts as the glyph, and the message override below keeps the two
        // aligned.
        super(x, y, width, height, Component.m_237113_(iconGlyph));
        this.iconGlyph = iconGlyph;
        this.tooltipComponent = tooltip;
        this.onPress = onPress;
    }

    public void setTooltipComponent(Component tooltip) {
        this.tooltipComponent = tooltip;
        // A single tooltip set later wins over an earlier multi-line one.
        this.multiLineTooltip = null; // Clear multi-line if single is set
    }

    public void setTooltip(Component... lines) {
        // With no arguments this yields an empty list, and drawing then falls back to the single
        // tooltip.
        this.multiLineTooltip = Arrays.asList(lines);
        // Do NOT clear tooltipComponent — fallback to it if list renders empty
    }

    public void setTooltip(List<Component> lines) {
        this.multiLineTooltip = lines;
    }

    /**
     * Register a supplier that returns fresh tooltip lines each time the
     * tooltip is drawn. Takes precedence over the static tooltips.
     */
    public void setDynamicTooltip(Supplier<List<Component>> supplier) {
        // When set, the static tooltips are never used, even if the supplier returns null or an
        // empty list.
        this.dynamicTooltipSupplier = supplier;
    }

    public void setOnRightClick(OnPress onRightClick) {
        this.onRightClick = onRightClick;
    }

    /** Swap the glyph drawn and the widget message. */
    public void setIconGlyph(String glyph) {
        this.iconGlyph = glyph;
        super.m_93666_(Component.m_237113_(glyph));
    }

    /** Keeps iconGlyph in sync with the widget message. */
    @Override
    public void m_93666_(Component message) {
        super.m_93666_(message);
        // Only the plain string is kept for drawing, so any styling on the message is not used for
        // the glyph.
        this.iconGlyph = message.getString();
    }

    public void setActiveState(boolean active) {
        this.activeState = active;
    }

    public boolean isActiveState() {
        return activeState;
    }

    /** Flag to render a subtle "has dropdown" indicator in the bottom-right corner. */
    public void setHasSubMenu(boolean hasSubMenu) {
        this.hasSubMenu = hasSubMenu;
    }

    /**
     * When true, this button draws no background or border of its own —
     * the parent capsule is expected to render a shared background.
     * Hover/active tinting and the active accent bar are still drawn per-slot.
     */
    public void setFlatInCapsule(boolean flatInCapsule) {
        this.flatInCapsule = flatInCapsule;
    }

    /**
     * When true, rendering the widget skips its own tooltip draw. The caller is
     * responsible for drawing the tooltip later via renderDeferredTooltip.
     */
    public void setDeferTooltip(boolean deferTooltip) {
        this.deferTooltip = deferTooltip;
    }

    /** Override icon text color (0 = use default). */
    public void setCustomTextColor(int color) {
        this.customTextColor = color;
    }

    /**
     * Return true only if the button is visible and the mouse cursor lies
     * within its bounds, independent of vanilla's hover state.
     */
    public boolean isPhysicallyHovered(double mouseX, double mouseY) {
        // Right and bottom edges are exclusive. With x = 10 and width 20, hits span 10 up to but
        // not including 30.
        return this.f_93624_
            && mouseX >= this.m_252754_() && mouseX < this.m_252754_() + this.f_93618_
            && mouseY >= this.m_252907_() && mouseY < this.m_252907_() + this.f_93619_;
    }

    @Override
    public boolean m_93696_() { return false; }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only buttons 0 and 1 with a handler are consumed. Any other button, or a left click
        // without onPress, returns false and leaves the event for others.
        if (!this.f_93623_ || !this.f_93624_) return false;
        if (isPhysicallyHovered(mouseX, mouseY)) {
            if (button == 0 && onPress != null) {
                this.m_7435_(Minecraft.m_91087_().m_91106_());
                onPress.onPress(this);
                return true;
            }
            if (button == 1 && onRightClick != null) {
                this.m_7435_(Minecraft.m_91087_().m_91106_());
                onRightClick.onPress(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_87963_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        boolean physicallyHovered = isPhysicallyHovered(mouseX, mouseY);

        if (flatInCapsule) {
            // Only tint on state; the parent capsule draws the background.
            if (this.activeState) {
                // In capsule mode an idle, unhovered slot draws nothing, leaving the shared
                // background visible. Active takes priority over hover.
                guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, ArchitectTheme.ACCENT_BLUE_DIM);
                guiGraphics.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, ArchitectTheme.ACCENT_BLUE);
            } else if (physicallyHovered) {
                guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, ArchitectTheme.CAPSULE_BG_HOVER);
                guiGraphics.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, ArchitectTheme.PANEL_BORDER_FOCUSED);
            }
        } else {
            // Standalone button: full chrome.
            int bgColor   = this.activeState   ? ArchitectTheme.ACCENT_BLUE_DIM
                          : physicallyHovered  ? 0xFF2D323E
                          :                      ArchitectTheme.PANEL_BG;
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, bgColor);

            int borderColor = this.activeState  ? ArchitectTheme.ACCENT_BLUE
                            : physicallyHovered ? ArchitectTheme.PANEL_BORDER_FOCUSED
                            :                     ArchitectTheme.PANEL_BORDER;
            guiGraphics.m_280637_(this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_, borderColor);
        }

        if (this.activeState) {
            // The 2 px accent bar on the left edge is drawn in both modes whenever active.
            guiGraphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + 2, this.m_252907_() + this.f_93619_, ArchitectTheme.ACCENT_BLUE);
        }

        String text = iconGlyph != null ? iconGlyph : this.m_6035_().getString();
        Font font = Minecraft.m_91087_().f_91062_;
        // Precedence is active, then custom, then hover, then default. A custom color is ignored
        // while active.
        int textColor = this.activeState ? ArchitectTheme.TEXT_ACTIVE
            : (customTextColor != 0 ? customTextColor
                : (physicallyHovered ? ArchitectTheme.TEXT_PRIMARY : ArchitectTheme.TEXT_MUTED));

        // Auto-shrink long labels so they fit within the button. Always centered.
        int textW = font.m_92895_(text);
        // Text shrinks only when wider than width - 3, targeting width - 4, but never below 0.65.
        // Width 20 and text 18 give 16/18 ≈ 0.89. Text 30 would give 0.53, clamped to 0.65, so
        // 19.5 px still fits the 20 px button but nearly fills it.
        float scale = (textW > this.f_93618_ - 3) ? Math.max(0.65f, (float)(this.f_93618_ - 4) / textW) : 1.0f;
        float scaledW = textW * scale;
        float tx = this.m_252754_() + (this.f_93618_ - scaledW) / 2.0f;
        // Centering assumes an 8 px tall line scaled the same as the width.
        float ty = this.m_252907_() + (this.f_93619_ - 8.0f * scale) / 2.0f;
        // Near-1 scales skip the pose transform and draw at truncated integer coordinates. The
        // push and pop must stay paired.
        if (scale < 0.99f) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(tx, ty, 0);
            guiGraphics.m_280168_().m_85841_(scale, scale, 1.0f);
            guiGraphics.m_280056_(font, text, 0, 0, textColor, false);
            guiGraphics.m_280168_().m_85849_();
        } else {
            guiGraphics.m_280056_(font, text, (int) tx, (int) ty, textColor, false);
        }

        // Bottom-right micro-dropdown indicator (only when flagged)
        if (hasSubMenu) {
            int indColor = this.activeState ? ArchitectTheme.ACCENT_CYAN : 0xFF7A8599;
            // Anchored 2 px inside the bottom-right corner. The three rows are 3, 2 and 1 px wide.
            int cx = this.m_252754_() + this.f_93618_ - 2;
            int cy = this.m_252907_() + this.f_93619_ - 2;
            // Small three-step triangle anchored at the corner
            guiGraphics.m_280509_(cx - 2, cy,     cx + 1, cy + 1, indColor);
            guiGraphics.m_280509_(cx - 1, cy - 1, cx + 1, cy,     indColor);
            guiGraphics.m_280509_(cx,     cy - 2, cx + 1, cy - 1, indColor);
        }

        // Caller opted into deferred tooltip and draws it itself.
        if (deferTooltip) return;

        // Tooltip — only draw for the physically-hovered button.
        if (physicallyHovered) {
            renderTooltipNow(guiGraphics, font, mouseX, mouseY);
        }
    }

    /** Draw the tooltip if the cursor is on this button; returns whether one was drawn. */
    public boolean renderDeferredTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Hover is rechecked with the coordinates given here, so a deferred call for a button the
        // cursor has left draws nothing.
        if (!isPhysicallyHovered(mouseX, mouseY)) return false;
        Font font = Minecraft.m_91087_().f_91062_;
        return renderTooltipNow(guiGraphics, font, mouseX, mouseY);
    }

    private boolean renderTooltipNow(GuiGraphics guiGraphics, Font font, int mouseX, int mouseY) {
        if (dynamicTooltipSupplier != null) {
            List<Component> lines = dynamicTooltipSupplier.get();
            if (lines != null && !lines.isEmpty()) {
                guiGraphics.m_280666_(font, lines, mouseX, mouseY);
                return true;
            }
        } else {
            if (multiLineTooltip != null && !multiLineTooltip.isEmpty()) {
                guiGraphics.m_280666_(font, multiLineTooltip, mouseX, mouseY);
                return true;
            }
            if (tooltipComponent != null) {
                guiGraphics.m_280557_(font, tooltipComponent, mouseX, mouseY);
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Only the left-click handler runs on this path. The right-click handler is reached only
        // through the mouse-click override above.
        if (onPress != null) {
            onPress.onPress(this);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput narrationElementOutput) {
        this.m_168802_(narrationElementOutput);
    }
}
