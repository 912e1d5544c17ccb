/*
 * Keeps a name box, a save button and a paged list of saved projects with load and delete buttons
 * for each, all acting on the VoxelVolume given at construction through ArchitectProjectManager.
 * init must run before render and input, since it builds the edit box and reads the project list.
 * A delete goes through a nested ConfirmationModal held in confirm: while it is set it gets all
 * clicks and keys and is drawn over the list, and both of its callbacks set it back to null.
 * Results of save, load and delete go to one status line at the bottom.
 */
package com.example.blockfinder.architect.ui;

import java.util.List;

import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.engine.StudioSoundEngine;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.storage.ArchitectProjectManager;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/** Saves the canvas under a name, and lists, loads and deletes saved projects. */
public class ProjectManagerModal implements ArchitectModal {
    private static final int W = 300, H = 230, ROW_H = 18;

    private final VoxelVolume volume;
    private final Runnable onProjectLoaded;
    private final Runnable onClose;
    /**
     * Screen size and font are kept so askDelete can init the confirmation dialog outside of init.
     */
    private int x, y, screenWidth, screenHeight;
    private Font font;
    private EditBox nameBox;
    private List<String> projects = List.of();
    private int scroll = 0;
    /**
     * Non-null only while a delete waits for an answer.
     */
    private ConfirmationModal confirm;
    private String statusMessage = "";
    private int statusColor = 0xFFFFFFFF;

    public ProjectManagerModal(VoxelVolume volume, Runnable onProjectLoaded, Runnable onClose) {
        this.volume = volume;
        this.onProjectLoaded = onProjectLoaded;
        this.onClose = onClose;
    }

    @Override
    public void init(int screenWidth, int screenHeight, Font font) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.font = font;
        x = (screenWidth - W) / 2;
        y = (screenHeight - H) / 2;
        // init runs again on a new screen size and builds a new edit box at the new position; the
        // typed name carries over.
        String prev = nameBox != null ? nameBox.m_94155_() : "";
        nameBox = new EditBox(font, x + 12, y + 30, 190, 16, Component.m_237115_("architect.projects.name_label"));
        nameBox.m_94199_(40);
        nameBox.m_94144_(prev);
        nameBox.m_93692_(true);
        // The list is read again on every init and after each save and delete.
        projects = ArchitectProjectManager.listProjects();
        // A pending confirmation is re-centered as well.
        if (confirm != null) confirm.init(screenWidth, screenHeight, font);
    }

    private int listY() { return y + 54; }
    /**
     * (230 - 54 - 22) / 18 = 8 rows, leaving room under the list for the status line.
     */
    private int visibleRows() { return (H - 54 - 22) / ROW_H; }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, int screenWidth, int screenHeight, Font font) {
        ArchitectModal.renderFrame(g, x, y, W, H, screenWidth, screenHeight, I18n.m_118938_("architect.projects.title"), mouseX, mouseY, font);
        nameBox.m_88315_(g, mouseX, mouseY, 0.0f);
        ArchitectModal.renderButton(g, x + 208, y + 30, 80, 16, "💾 " + I18n.m_118938_("architect.projects.save"), mouseX, mouseY, font, 0xFF0077B6);
        if (projects.isEmpty()) {
            g.m_280137_(font, I18n.m_118938_("architect.projects.empty"), x + W / 2, listY() + 20, ArchitectTheme.TEXT_MUTED);
        }
        for (int i = 0; i < visibleRows() && scroll + i < projects.size(); i++) {
            String name = projects.get(scroll + i);
            int ry = listY() + i * ROW_H;
            g.m_280509_(x + 12, ry, x + W - 12, ry + ROW_H - 2, 0xFF161922);
            // The autosave entry gets a translated label; its stored name is still what load and
            // delete use.
            String label = name.equals(ArchitectProjectManager.AUTOSAVE_NAME) ? "⟳ " + I18n.m_118938_("architect.projects.autosave") : name;
            g.m_280056_(font, font.m_92834_(label, 160), x + 16, ry + 4, ArchitectTheme.TEXT_PRIMARY, false);
            ArchitectModal.renderButton(g, x + W - 100, ry, 56, 16, I18n.m_118938_("architect.projects.load"), mouseX, mouseY, font, 0xFF1D3557);
            ArchitectModal.renderButton(g, x + W - 40, ry, 26, 16, "🗑", mouseX, mouseY, font, 0xFF7F1D1D);
        }
        if (!statusMessage.isEmpty()) g.m_280056_(font, statusMessage, x + 12, y + H - 14, statusColor, false);
        // Drawn last so the dialog covers the list and buttons.
        if (confirm != null) confirm.render(g, mouseX, mouseY, screenWidth, screenHeight, font);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While a confirmation is open every click goes to it; its callbacks clear confirm, so the
        // next click is handled here again.
        if (confirm != null) return confirm.mouseClicked(mouseX, mouseY, button);
        if (ArchitectModal.isCloseHit(x, y, W, mouseX, mouseY) || !ArchitectModal.inside(mouseX, mouseY, x, y, W, H)) {
            onClose.run();
            return true;
        }
        // The name box gets the click before the buttons and rows; when it consumes the click
        // nothing else is tested.
        if (nameBox.m_6375_(mouseX, mouseY, button)) return true;
        if (ArchitectModal.inside(mouseX, mouseY, x + 208, y + 30, 80, 16)) {
            save();
            return true;
        }
        for (int i = 0; i < visibleRows() && scroll + i < projects.size(); i++) {
            String name = projects.get(scroll + i);
            int ry = listY() + i * ROW_H;
            // Load and delete rectangles repeat those drawn in render for the same row; the two
            // must stay identical.
            if (ArchitectModal.inside(mouseX, mouseY, x + W - 100, ry, 56, 16)) {
                load(name);
                return true;
            }
            if (ArchitectModal.inside(mouseX, mouseY, x + W - 40, ry, 26, 16)) {
                askDelete(name);
                return true;
            }
        }
        return true;
    }

    private void save() {
        String name = nameBox.m_94155_().trim();
        if (name.isEmpty()) {
            status(I18n.m_118938_("architect.projects.err_empty_name"), 0xFFFF4444);
            return;
        }
        // The status shows the name as safeName returns it, which may differ from what was typed.
        if (ArchitectProjectManager.saveProject(name, volume)) {
            StudioSoundEngine.playTick(1.3f, 0.25f);
            status(I18n.m_118938_("architect.projects.saved", ArchitectProjectManager.safeName(name)), 0xFF52DE97);
            projects = ArchitectProjectManager.listProjects();
        } else {
            status(I18n.m_118938_("architect.projects.err_save"), 0xFFFF4444);
        }
    }

    private void load(String name) {
        // The modal closes only after a successful load; on failure it stays open with the error
        // shown.
        if (ArchitectProjectManager.loadProject(name, volume)) {
            onProjectLoaded.run();
            onClose.run();
        } else {
            status(I18n.m_118938_("architect.projects.err_load", name), 0xFFFF4444);
        }
    }

    private void askDelete(String name) {
        confirm = new ConfirmationModal(
                I18n.m_118938_("architect.projects.confirm_delete_title"),
                I18n.m_118938_("architect.projects.confirm_delete_msg", name),
                I18n.m_118938_("architect.projects.delete"),
                I18n.m_118938_("architect.gui.cancel_btn"),
                true,
                () -> {
                    // confirm is cleared first, so the dialog is gone from the next frame on
                    // whatever the delete does.
                    confirm = null;
                    ArchitectProjectManager.deleteProject(name);
                    projects = ArchitectProjectManager.listProjects();
                    // Keeps scroll valid after the list shrank: with 10 projects, 8 rows and
                    // scroll 2, deleting one gives min(2, 9 - 8) = 1; a negative result is lifted
                    // to 0.
                    scroll = Math.max(0, Math.min(scroll, projects.size() - visibleRows()));
                    status(I18n.m_118938_("architect.projects.deleted", name), ArchitectTheme.WARNING);
                },
                () -> confirm = null);
        // The new dialog needs init before its first render, since that gives it its position.
        confirm.init(screenWidth, screenHeight, font);
    }

    private void status(String message, int color) {
        statusMessage = message;
        statusColor = color;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        int max = Math.max(0, projects.size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // All keys, including the ones handled below, go only to an open confirmation.
        if (confirm != null) return confirm.keyPressed(keyCode, scanCode, modifiers);
        if (keyCode == 256) {
            onClose.run();
            return true;
        }
        if (keyCode == 257 || keyCode == 335) {
            save();
            return true;
        }
        // Other keys go to the name box; its result is ignored and the key is consumed anyway.
        nameBox.m_7933_(keyCode, scanCode, modifiers);
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters are dropped while a confirmation is open, so the name cannot change
        // behind the dialog.
        if (confirm == null) nameBox.m_5534_(codePoint, modifiers);
        return true;
    }
}
