/*
 * Holds one floating menu at a time: open stores the anchor, title and a copy of the options,
 * render draws it and fits its width, and mouseClicked maps a click to a row and runs that
 * option's action. The width is only computed in render, so isHovered and mouseClicked use the
 * width from the last frame drawn, which before any render is MIN_W or a width left from an
 * earlier menu.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** A small menu of options opened beside a tool button, as wide as its widest row; the active option is marked. */
public class ToolFlyoutMenu {
    private static final int MIN_W = 150, ROW_H = 16, TITLE_H = 14;

    public static class FlyoutOption {
        public final String id, icon, label;
        public final boolean active;
        public final Runnable action;

        public FlyoutOption(String id, String icon, String label, boolean active, Runnable action) {
            this.id = id;
            this.icon = icon;
            this.label = label;
            this.active = active;
            this.action = action;
        }
    }

    private boolean open;
    /**
     * w is rewritten on each render; hit tests read whatever value it holds then.
     */
    private int x, y, w = MIN_W;
    private String title = "";
    private List<FlyoutOption> options = new ArrayList<>();

    public void open(int anchorX, int anchorY, String title, List<FlyoutOption> options) {
        this.x = anchorX;
        this.y = anchorY;
        this.title = title;
        // Copied so later changes to the caller's list cannot shift the rows under the cursor.
        this.options = new ArrayList<>(options);
        this.open = true;
    }

    public void close() { open = false; }

    public boolean isOpen() { return open; }

    /**
     * Title strip plus one row per option plus 4 px padding: three options give 14 + 48 + 4 = 66.
     */
    private int height() { return TITLE_H + options.size() * ROW_H + 4; }

    public boolean isHovered(double mouseX, double mouseY) {
        return open && ArchitectModal.inside(mouseX, mouseY, x, y, w, height());
    }

    /** Runs the option clicked. A click outside closes the menu; every click is consumed while open. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open) return false;
        if (!isHovered(mouseX, mouseY)) {
            close();
            return true;
        }
        // The row comes from the offset below the title: a click at y + 14 + 20 gives floor(20 /
        // 16) = 1; clicks on the title give a negative row and clicks in the bottom padding give
        // row = size, so neither runs anything.
        int row = (int) Math.floor((mouseY - y - TITLE_H) / ROW_H);
        // Only button 0 runs an action, and the menu stays open afterwards unless the action
        // closes it.
        if (button == 0 && row >= 0 && row < options.size()) options.get(row).action.run();
        return true;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, Font font) {
        if (!open) return;
        int h = height();
        w = MIN_W;
        // Every option is measured with the marker prefix, so the width does not change when a
        // different option becomes active; 12 px is added for margins.
        for (FlyoutOption o : options) w = Math.max(w, font.m_92895_("▶ " + o.icon + " " + o.label) + 12);
        g.m_280509_(x, y, x + w, y + h, ArchitectTheme.PANEL_BG);
        g.m_280637_(x, y, w, h, ArchitectTheme.PANEL_BORDER);
        g.m_280056_(font, title, x + 6, y + 3, ArchitectTheme.TEXT_MUTED, false);
        for (int i = 0; i < options.size(); i++) {
            FlyoutOption o = options.get(i);
            int ry = y + TITLE_H + i * ROW_H;
            boolean hover = ArchitectModal.inside(mouseX, mouseY, x, ry, w, ROW_H);
            if (o.active || hover) g.m_280509_(x + 1, ry, x + w - 1, ry + ROW_H, o.active ? ArchitectTheme.ACCENT_BLUE_DIM : 0x22FFFFFF);
            g.m_280056_(font, (o.active ? "▶ " : "  ") + o.icon + " " + o.label, x + 6, ry + 4,
                    o.active ? ArchitectTheme.TEXT_ACTIVE : ArchitectTheme.TEXT_PRIMARY, false);
        }
    }
}
