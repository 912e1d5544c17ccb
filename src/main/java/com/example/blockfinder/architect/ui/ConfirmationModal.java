/*
 * Centers a fixed-size dialog with a title, a word-wrapped message and two buttons, and turns
 * clicks and keys into exactly one of two callbacks. init must run before render or mouseClicked,
 * because it sets the x, y origin that both use to place and hit-test the buttons. Every input
 * method returns true, so while the dialog is showing no input reaches what is drawn beneath it.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** Asks before a destructive step: Enter or the confirm button confirms; Escape, ✕ or a click outside cancels. */
public class ConfirmationModal implements ArchitectModal {
    private static final int W = 260, H = 96;
    private final String title, message, confirmLabel, cancelLabel;
    private final boolean danger;
    private final Runnable onConfirm, onCancel;
    /**
     * Top-left corner of the box, set only by init and zero until then.
     */
    private int x, y;

    public ConfirmationModal(String title, String message, String confirmLabel, String cancelLabel,
                             boolean danger, Runnable onConfirm, Runnable onCancel) {
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.cancelLabel = cancelLabel;
        this.danger = danger;
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;
    }

    @Override
    public void init(int screenWidth, int screenHeight, Font font) {
        // Integer division centers the box: on a 427×240 screen, x = (427 - 260) / 2 = 83 and y =
        // (240 - 96) / 2 = 72.
        x = (screenWidth - W) / 2;
        y = (screenHeight - H) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, int screenWidth, int screenHeight, Font font) {
        ArchitectModal.renderFrame(g, x, y, W, H, screenWidth, screenHeight, title, mouseX, mouseY, font);
        // The message wraps at spaces, a line every 10 px; three lines fit above the buttons.
        String rest = message;
        for (int line = 0; !rest.isEmpty(); line++) {
            String fits = font.m_92834_(rest, W - 24);
            int space = fits.lastIndexOf(' ');
            // When the returned text is shorter than what remains and has a space past index 0,
            // the cut goes at its last space so no word is split; otherwise the whole returned
            // text is taken.
            int end = fits.length() < rest.length() && space > 0 ? space : fits.length();
            g.m_280056_(font, rest.substring(0, end), x + 12, y + 34 + line * 10, ArchitectTheme.TEXT_PRIMARY, false);
            // trim drops the space at the cut and any leading spaces of the next line; the loop
            // ends once nothing remains, so an empty message draws no lines.
            rest = rest.substring(end).trim();
        }
        // Confirm sits at the left and cancel at the right; mouseClicked tests these same
        // rectangles, so moving a button means changing both places.
        ArchitectModal.renderButton(g, x + 12, y + H - 30, 112, 18, confirmLabel, mouseX, mouseY, font, danger ? 0xFFB91C1C : 0xFF0077B6);
        ArchitectModal.renderButton(g, x + W - 124, y + H - 30, 112, 18, cancelLabel, mouseX, mouseY, font, 0xFF1E293B);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Confirm is tested first; a click inside the box that misses both buttons and the close
        // mark runs neither callback.
        if (ArchitectModal.inside(mouseX, mouseY, x + 12, y + H - 30, 112, 18)) {
            onConfirm.run();
        } else if (ArchitectModal.inside(mouseX, mouseY, x + W - 124, y + H - 30, 112, 18)
                || ArchitectModal.isCloseHit(x, y, W, mouseX, mouseY)
                || !ArchitectModal.inside(mouseX, mouseY, x, y, W, H)) {
            onCancel.run();
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) { return true; }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key codes other than the three tested here run nothing, but they are still reported as
        // handled.
        if (keyCode == 257 || keyCode == 335) onConfirm.run();
        else if (keyCode == 256) onCancel.run();
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) { return true; }
}
