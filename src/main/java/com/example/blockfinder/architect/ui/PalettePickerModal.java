/*
 * Shows the saved palettes as a scrolling list in a centered box and, when a row is clicked,
 * passes the slot index, the palette name and a copy of its blocks to OnPicked, then closes. init
 * both centers the box and reloads the palettes through BlockFinderScreen.loadSavedPalettes, so
 * the list matches the file as of the last init. scroll is the index of the first row shown;
 * render and mouseClicked walk the same rows from it with the same geometry, so both must change
 * together.
 */
package com.example.blockfinder.architect.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.screen.BlockFinderScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.level.block.Block;

/** Lists the palettes saved in the palette studio and hands the one chosen to a dock slot. */
public class PalettePickerModal implements ArchitectModal {
    private static final int W = 260, H = 200, ROW_H = 18;

    @FunctionalInterface
    public interface OnPicked {
        /**
         * Receives the slot the modal was opened for, the palette name and a fresh list the
         * receiver may keep or change.
         */
        void picked(int slotIndex, String name, List<Block> blocks);
    }

    private final int slotIndex;
    private final OnPicked onPicked;
    private final Runnable onClose;
    /**
     * Held as a list so a row index maps straight to an entry, in the order of the loader's map.
     */
    private final List<Map.Entry<String, List<Block>>> palettes = new ArrayList<>();
    private int x, y, scroll;

    public PalettePickerModal(int slotIndex, OnPicked onPicked, Runnable onClose) {
        this.slotIndex = slotIndex;
        this.onPicked = onPicked;
        this.onClose = onClose;
    }

    @Override
    public void init(int screenWidth, int screenHeight, Font font) {
        x = (screenWidth - W) / 2;
        y = (screenHeight - H) / 2;
        palettes.clear();
        palettes.addAll(BlockFinderScreen.loadSavedPalettes().entrySet());
    }

    /**
     * (200 - 34) / 18 = 9 rows by integer division.
     */
    private int visibleRows() { return (H - 34) / ROW_H; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, int screenWidth, int screenHeight, Font font) {
        ArchitectModal.renderFrame(g, x, y, W, H, screenWidth, screenHeight,
                I18n.m_118938_("architect.palette_picker.title", slotIndex + 1), mouseX, mouseY, font);
        if (palettes.isEmpty()) {
            g.m_280137_(font, I18n.m_118938_("architect.palette_picker.empty"), x + W / 2, y + 60, ArchitectTheme.TEXT_MUTED);
            g.m_280137_(font, I18n.m_118938_("architect.palette_picker.hint"), x + W / 2, y + 76, 0xFF52DE97);
        }
        // Stops after nine rows or at the end of the list, whichever comes first; the empty hint
        // above and these rows never both draw.
        for (int i = 0; i < visibleRows() && scroll + i < palettes.size(); i++) {
            Map.Entry<String, List<Block>> p = palettes.get(scroll + i);
            int ry = y + 30 + i * ROW_H;
            boolean hover = ArchitectModal.inside(mouseX, mouseY, x + 12, ry, W - 24, ROW_H - 2);
            g.m_280509_(x + 12, ry, x + W - 12, ry + ROW_H - 2, hover ? 0xFF1C2D44 : 0xFF161922);
            g.m_280056_(font, font.m_92834_(p.getKey(), 150), x + 16, ry + 4, ArchitectTheme.TEXT_PRIMARY, false);
            g.m_280056_(font, I18n.m_118938_("architect.palette_picker.count", p.getValue().size()), x + W - 70, ry + 4, ArchitectTheme.TEXT_MUTED, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (ArchitectModal.isCloseHit(x, y, W, mouseX, mouseY) || !ArchitectModal.inside(mouseX, mouseY, x, y, W, H)) {
            onClose.run();
            return true;
        }
        for (int i = 0; i < visibleRows() && scroll + i < palettes.size(); i++) {
            if (ArchitectModal.inside(mouseX, mouseY, x + 12, y + 30 + i * ROW_H, W - 24, ROW_H - 2)) {
                Map.Entry<String, List<Block>> p = palettes.get(scroll + i);
                // The blocks are copied, so the receiver never shares a list with this modal;
                // onPicked runs before onClose.
                onPicked.picked(slotIndex, p.getKey(), new ArrayList<>(p.getValue()));
                onClose.run();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Each wheel event moves one row whatever its size, a positive delta scrolling up; the
        // result is clamped to 0..size - 9, so 12 palettes allow scroll 0 to 3 and fewer than 10
        // keep it at 0.
        scroll = Math.max(0, Math.min(Math.max(0, palettes.size() - visibleRows()), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only key code 256 closes; every key is consumed either way.
        if (keyCode == 256) onClose.run();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) { return true; }
}
