/*
 * Shows a centred dialog that sets up a box of world blocks (anchor, extent per axis, rotation,
 * air and resize flags) and acts on it in one of three ways. It can hand the box to
 * WorldImportManager to capture into the canvas volume, start the manager's in-world adjust mode,
 * or copy the blocks into a fresh VoxelVolume and save it as a project. render and mouseClicked
 * each work out the same row positions from dialogY, so every clickable rectangle has to be
 * changed in both places. init must run first so dialogX and dialogY are centred. The action
 * methods write statusMessage and statusColor, and render shows them at the bottom of the dialog.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.hologram.HologramManager;
import com.example.blockfinder.architect.hologram.WorldImportManager;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.storage.ArchitectProjectManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Modal de Capture de Structure du Monde : import dans le canvas ou
 * sauvegarde en tant que nouveau projet.
 */
public class WorldImportModal implements ArchitectModal {

    /**
     * May be null: the extents then stay at 16, the fit-to-canvas button does nothing, and
     * importing into the canvas returns at once, while saving as a new project still works.
     */
    private final VoxelVolume volume;
    private final HistoryManager historyManager;
    private final Runnable onClose;
    private final Runnable onStructureImported;

    /**
     * mouseClicked uses fixed x limits such as 340 (354 minus the 14-pixel margin), so changing
     * the width shifts the drawn buttons but not those click limits.
     */
    private int dialogWidth = 354;
    private int dialogHeight = 232;

    /**
     * Stay zero until init centres the dialog.
     */
    private int dialogX = 0;
    private int dialogY = 0;

    // Paramètres d'import
    private BlockPos targetAnchor = BlockPos.f_121853_;
    /**
     * Scan extents in blocks; the plus and minus buttons keep them within 1 to 64, but the
     * constructor and the fit button copy the volume's sizes as they are.
     */
    private int scanSizeX = 16;
    private int scanSizeY = 16;
    private int scanSizeZ = 16;
    /**
     * A click on the rotation button moves it through 0, 90, 180, 270 and back to 0.
     */
    private int importRotation = 0; // 0, 90, 180, 270
    private boolean ignoreAir = true;
    private boolean autoResizeCanvas = true;

    /**
     * An empty message hides the status line in render.
     */
    private String statusMessage = "";
    /**
     * ARGB colour; 0xFFFFFFFF is opaque white.
     */
    private int statusColor = 0xFFFFFFFF;

    public WorldImportModal(VoxelVolume volume, HistoryManager historyManager, Runnable onClose, Runnable onStructureImported) {
        this.volume = volume;
        this.historyManager = historyManager;
        this.onClose = onClose;
        this.onStructureImported = onStructureImported;

        // Starts the scan box the same size as the canvas, so a plain import fills it exactly.
        if (volume != null) {
            this.scanSizeX = volume.getSizeX();
            this.scanSizeY = volume.getSizeY();
            this.scanSizeZ = volume.getSizeZ();
        }

        // The initial anchor is the targeted block when the hit result is a block hit, otherwise
        // the block position from f_91074_; when f_91074_ is null the default anchor is kept.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
                this.targetAnchor = ((BlockHitResult) mc.f_91077_).m_82425_();
            } else {
                this.targetAnchor = mc.f_91074_.m_20183_();
            }
        }
    }

    @Override
    public void init(int screenWidth, int screenHeight, Font font) {
        // Integer centring: on a screen 854 wide, (854 - 354) / 2 puts the dialog at x = 250.
        this.dialogX = (screenWidth - dialogWidth) / 2;
        this.dialogY = (screenHeight - dialogHeight) / 2;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, int screenWidth, int screenHeight, Font font) {
        // Fond assombri
        guiGraphics.m_280509_(0, 0, screenWidth, screenHeight, 0xD0000000);

        // Fond et bordure du dialogue
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, ArchitectTheme.PANEL_BG);
        guiGraphics.m_280637_(dialogX, dialogY, dialogWidth, dialogHeight, ArchitectTheme.ACCENT_CYAN);

        // Header modal
        guiGraphics.m_280509_(dialogX, dialogY, dialogX + dialogWidth, dialogY + 22, ArchitectTheme.PANEL_HEADER_BG);
        guiGraphics.m_280509_(dialogX, dialogY + 22, dialogX + dialogWidth, dialogY + 23, ArchitectTheme.PANEL_BORDER);

        String title = I18n.m_118938_("architect.world_import.title");
        guiGraphics.m_280056_(font, title, dialogX + 10, dialogY + 7, ArchitectTheme.TEXT_ACTIVE, false);

        // Bouton Fermer (X)
        int closeX = dialogX + dialogWidth - 18;
        // The close glyph's 13 by 13 hover box matches the one tested at the top of mouseClicked.
        int closeY = dialogY + 5;
        boolean closeHover = mouseX >= closeX && mouseX < closeX + 13 && mouseY >= closeY && mouseY < closeY + 13;
        guiGraphics.m_280056_(font, "✕", closeX, closeY, closeHover ? ArchitectTheme.ACCENT_ORANGE : ArchitectTheme.TEXT_MUTED, false);

        // Section de Description
        int startY = dialogY + 27;
        // The two description lines are drawn at 0.72 scale inside a saved transform, so they use
        // local coordinates from 0,0 and the second line's y of 10 lands about 7 screen pixels
        // lower.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(dialogX + 14, startY, 0);
        guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.world_import.desc1"), 0, 0, 0xFFCAD2DE, false);
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.world_import.desc2"), 0, 10, 0xFF52DE97, false);
        guiGraphics.m_280168_().m_85849_();

        // Ligne 1 : Boutons de configuration d'ancre et rotation
        int row1Y = startY + 20;
        // Rows sit at fixed offsets from dialogY: anchor text +47, its buttons +59, sizes +81,
        // presets +102, options +122, adjust +144, actions +168, status +219.
        String coordStr = I18n.m_118938_("architect.world_import.anchor") + ": " +
                          "X: " + targetAnchor.m_123341_() + "  Y: " + targetAnchor.m_123342_() + "  Z: " + targetAnchor.m_123343_();
        guiGraphics.m_280056_(font, coordStr, dialogX + 14, row1Y, ArchitectTheme.ACCENT_CYAN, false);

        int btnRow1Y = row1Y + 12;
        // The three buttons span x offsets 14–122, 126–234 and 238–340, the same ranges
        // mouseClicked tests.
        renderButton(guiGraphics, dialogX + 14, btnRow1Y, 108, 16, "🎯 " + I18n.m_118938_("architect.world_import.from_look"), mouseX, mouseY, font, 0xFF0077B6);
        renderButton(guiGraphics, dialogX + 126, btnRow1Y, 108, 16, "👟 " + I18n.m_118938_("architect.world_import.from_player"), mouseX, mouseY, font, 0xFF1D3557);
        // importRotation is passed as a format argument, so the label always shows the current
        // angle.
        renderButton(guiGraphics, dialogX + 238, btnRow1Y, 102, 16, I18n.m_118938_("architect.export.btn_rotation", importRotation), mouseX, mouseY, font, 0xFF1E293B);

        // Ligne 2 : Dimensions
        int row2Y = btnRow1Y + 22;
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.world_import.dimensions") + ":", dialogX + 14, row2Y + 4, ArchitectTheme.TEXT_PRIMARY, false);

        // Each control puts its minus button at x+14 and its plus at x+50; for X at offset 82 that
        // gives 96–112 and 132–148, which mouseClicked hard-codes.
        renderSizeControl(guiGraphics, dialogX + 82, row2Y, "X", scanSizeX, mouseX, mouseY, font);
        renderSizeControl(guiGraphics, dialogX + 162, row2Y, "Y", scanSizeY, mouseX, mouseY, font);
        renderSizeControl(guiGraphics, dialogX + 242, row2Y, "Z", scanSizeZ, mouseX, mouseY, font);

        // Ligne 3 : Dimensions par défaut
        int row3Y = row2Y + 21;
        // A preset is highlighted only when all three axes equal its size, so 16×16×32 highlights
        // none.
        renderButton(guiGraphics, dialogX + 14, row3Y, 62, 16, "16³", mouseX, mouseY, font, (scanSizeX == 16 && scanSizeY == 16 && scanSizeZ == 16) ? 0xFF0077B6 : 0xFF1E293B);
        renderButton(guiGraphics, dialogX + 80, row3Y, 62, 16, "24³", mouseX, mouseY, font, (scanSizeX == 24 && scanSizeY == 24 && scanSizeZ == 24) ? 0xFF0077B6 : 0xFF1E293B);
        renderButton(guiGraphics, dialogX + 146, row3Y, 62, 16, "32³", mouseX, mouseY, font, (scanSizeX == 32 && scanSizeY == 32 && scanSizeZ == 32) ? 0xFF0077B6 : 0xFF1E293B);
        renderButton(guiGraphics, dialogX + 212, row3Y, 128, 16, I18n.m_118938_("architect.world_import.fit_canvas"), mouseX, mouseY, font, 0xFF2B3A67);

        // Ligne 4 : Options de comportement (Ignorer l'air, Redimensionner Canvas)
        int row4Y = row3Y + 20;
        String ignoreText = ignoreAir ? "✔ " + I18n.m_118938_("architect.world_import.ignore_air") : "✕ " + I18n.m_118938_("architect.world_import.copy_all");
        renderButton(guiGraphics, dialogX + 14, row4Y, 160, 16, ignoreText, mouseX, mouseY, font, ignoreAir ? 0xFF1D3557 : 0xFF2A2E3D);

        // Both states use the same label text and differ only in the tick or cross and the colour.
        String resizeText = autoResizeCanvas ? "✔ " + I18n.m_118938_("architect.world_import.auto_resize") : "✕ " + I18n.m_118938_("architect.world_import.auto_resize");
        renderButton(guiGraphics, dialogX + 180, row4Y, 160, 16, resizeText, mouseX, mouseY, font, autoResizeCanvas ? 0xFF1D3557 : 0xFF2A2E3D);

        // Ligne 5 : Ajuster la zone dans le monde
        int adjustY = row4Y + 22;
        renderButton(guiGraphics, dialogX + 14, adjustY, dialogWidth - 28, 20, I18n.m_118938_("architect.world_import.btn_adjust_world"), mouseX, mouseY, font, 0xFF00A86B);

        // Ligne 6 : Boutons d'action principaux
        int actY = adjustY + 24;
        int btn1W = 176;
        // 354 - 176 - 34 = 144, so the save button starts at offset 196 and ends at 340, leaving a
        // 14-pixel right margin.
        int btn2W = dialogWidth - btn1W - 34;
        renderButton(guiGraphics, dialogX + 14, actY, btn1W, 18, "📥 " + I18n.m_118938_("architect.world_import.btn_import"), mouseX, mouseY, font, 0xFF0077B6);
        renderButton(guiGraphics, dialogX + 14 + btn1W + 6, actY, btn2W, 18, "💾 " + I18n.m_118938_("architect.world_import.btn_save"), mouseX, mouseY, font, 0xFF2B3A67);

        // Message de statut
        if (!statusMessage.isEmpty()) {
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(dialogX + 14, dialogY + dialogHeight - 13, 0);
            guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
            guiGraphics.m_280056_(font, statusMessage, 0, 0, statusColor, false);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /**
     * The value is centred at x+40, in the 20-pixel gap between the minus button ending at x+30
     * and the plus button starting at x+50.
     */
    private void renderSizeControl(GuiGraphics gg, int x, int y, String label, int value, int mouseX, int mouseY, Font font) {
        gg.m_280056_(font, label + ":", x, y + 4, ArchitectTheme.TEXT_MUTED, false);
        renderButton(gg, x + 14, y, 16, 16, "-", mouseX, mouseY, font, 0xFF1E293B);
        gg.m_280137_(font, String.valueOf(value), x + 40, y + 4, ArchitectTheme.TEXT_ACTIVE);
        renderButton(gg, x + 50, y, 16, 16, "+", mouseX, mouseY, font, 0xFF1E293B);
    }

    private void renderButton(GuiGraphics gg, int x, int y, int w, int h, String text, int mouseX, int mouseY, Font font, int bgColor) {
        // The hover test uses the same half-open ranges as the click tests, so the highlighted
        // button is the one a click will hit.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int fill = hover ? lightenColor(bgColor) : bgColor;

        gg.m_280509_(x, y, x + w, y + h, fill);
        gg.m_280637_(x, y, w, h, hover ? 0xFF00E5FF : ArchitectTheme.PANEL_BORDER);

        gg.m_280168_().m_85836_();
        // The label is drawn at 0.75 scale, so its width is scaled before centring: a 108-wide
        // button with text 80 wide scales that to 60 and offsets it (108 - 60) / 2 = 24.
        gg.m_280168_().m_252880_(x + (w - font.m_92895_(text) * 0.75f) / 2f, y + (h - 7) / 2f, 0);
        gg.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        gg.m_280056_(font, text, 0, 0, 0xFFFFFFFF, false);
        gg.m_280168_().m_85849_();
    }

    /**
     * Adds 30 to each colour channel, caps each at 255 and keeps alpha; 0xFF0077B6 becomes
     * 0xFF1E95D4.
     */
    private int lightenColor(int col) {
        int a = (col >> 24) & 0xFF;
        int r = Math.min(255, ((col >> 16) & 0xFF) + 30);
        int g = Math.min(255, ((col >> 8) & 0xFF) + 30);
        int b = Math.min(255, (col & 0xFF) + 30);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Tests regions top to bottom and the first match wins; the button argument is ignored, and
     * since every path returns true no click passes through to the screen behind.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Fermer le modal
        int closeX = dialogX + dialogWidth - 18;
        int closeY = dialogY + 5;
        if (mouseX >= closeX && mouseX < closeX + 13 && mouseY >= closeY && mouseY < closeY + 13) {
            onClose.run();
            return true;
        }

        int startY = dialogY + 27;
        int row1Y = startY + 20;
        int btnRow1Y = row1Y + 12;

        // Ligne 1 interactions
        if (mouseY >= btnRow1Y && mouseY < btnRow1Y + 16) {
            if (mouseX >= dialogX + 14 && mouseX < dialogX + 122) {
                setAnchorFromLook();
                return true;
            }
            if (mouseX >= dialogX + 126 && mouseX < dialogX + 234) {
                setAnchorFromPlayer();
                return true;
            }
            if (mouseX >= dialogX + 238 && mouseX < dialogX + 340) {
                importRotation = (importRotation + 90) % 360;
                return true;
            }
        }

        // Ligne 2 taille X, Y, Z
        int row2Y = btnRow1Y + 22;
        if (mouseY >= row2Y && mouseY < row2Y + 16) {
            // Réglage X
            if (mouseX >= dialogX + 96 && mouseX < dialogX + 112) { scanSizeX = Math.max(1, scanSizeX - 1); return true; }
            if (mouseX >= dialogX + 132 && mouseX < dialogX + 148) { scanSizeX = Math.min(64, scanSizeX + 1); return true; }
            // Réglage Y
            if (mouseX >= dialogX + 176 && mouseX < dialogX + 192) { scanSizeY = Math.max(1, scanSizeY - 1); return true; }
            if (mouseX >= dialogX + 212 && mouseX < dialogX + 228) { scanSizeY = Math.min(64, scanSizeY + 1); return true; }
            // Réglage Z
            if (mouseX >= dialogX + 256 && mouseX < dialogX + 272) { scanSizeZ = Math.max(1, scanSizeZ - 1); return true; }
            if (mouseX >= dialogX + 292 && mouseX < dialogX + 308) { scanSizeZ = Math.min(64, scanSizeZ + 1); return true; }
        }

        // Ligne 3 interactions
        int row3Y = row2Y + 21;
        if (mouseY >= row3Y && mouseY < row3Y + 16) {
            if (mouseX >= dialogX + 14 && mouseX < dialogX + 76) { scanSizeX = scanSizeY = scanSizeZ = 16; return true; }
            if (mouseX >= dialogX + 80 && mouseX < dialogX + 142) { scanSizeX = scanSizeY = scanSizeZ = 24; return true; }
            if (mouseX >= dialogX + 146 && mouseX < dialogX + 208) { scanSizeX = scanSizeY = scanSizeZ = 32; return true; }
            // With a null volume the click is still used up but the sizes stay as they are.
            if (mouseX >= dialogX + 212 && mouseX < dialogX + 340) {
                if (volume != null) {
                    scanSizeX = volume.getSizeX();
                    scanSizeY = volume.getSizeY();
                    scanSizeZ = volume.getSizeZ();
                }
                return true;
            }
        }

        // Ligne 4 interaction
        int row4Y = row3Y + 20;
        if (mouseY >= row4Y && mouseY < row4Y + 16) {
            if (mouseX >= dialogX + 14 && mouseX < dialogX + 174) {
                ignoreAir = !ignoreAir;
                return true;
            }
            if (mouseX >= dialogX + 180 && mouseX < dialogX + 340) {
                autoResizeCanvas = !autoResizeCanvas;
                return true;
            }
        }

        // Clique sur Bouton Ajuster Zone de Monde
        int adjustY = row4Y + 22;
        // Hands every current setting to the manager's adjust mode and closes, so the dialog's
        // state is not kept.
        if (mouseX >= dialogX + 14 && mouseX < dialogX + dialogWidth - 14 && mouseY >= adjustY && mouseY < adjustY + 20) {
            WorldImportManager.startAdjustMode(targetAnchor, scanSizeX, scanSizeY, scanSizeZ, importRotation, ignoreAir, autoResizeCanvas, volume, historyManager);
            onClose.run();
            return true;
        }

        // Ligne finale actions
        int actY = adjustY + 24;
        int btn1W = 176;
        if (mouseX >= dialogX + 14 && mouseX < dialogX + 14 + btn1W && mouseY >= actY && mouseY < actY + 18) {
            executeImportToCanvas();
            return true;
        }
        if (mouseX >= dialogX + 14 + btn1W + 6 && mouseX < dialogX + dialogWidth - 14 && mouseY >= actY && mouseY < actY + 18) {
            executeSaveAsNewProject();
            return true;
        }

        // Clicks inside the dialog that miss every control are swallowed without an effect.
        if (mouseX >= dialogX && mouseX < dialogX + dialogWidth && mouseY >= dialogY && mouseY < dialogY + dialogHeight) {
            return true;
        }
        
        // Any click outside the dialog closes it.
        onClose.run();
        return true;
    }

    /**
     * Changes nothing and shows no status unless the current hit result is a block hit.
     */
    private void setAnchorFromLook() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            this.targetAnchor = ((BlockHitResult) mc.f_91077_).m_82425_();
            statusMessage = I18n.m_118938_("architect.world_import.anchor_look_set");
            statusColor = 0xFF90E0EF;
        }
    }

    private void setAnchorFromPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            this.targetAnchor = mc.f_91074_.m_20183_();
            statusMessage = I18n.m_118938_("architect.world_import.anchor_player_set");
            statusColor = 0xFF90E0EF;
        }
    }

    /**
     * Needs both a level and a canvas volume; the block count comes back from WorldImportManager,
     * and the dialog closes straight after, so no status message is set.
     */
    private void executeImportToCanvas() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || volume == null) return;

        int importedCount = WorldImportManager.captureIntoVolume(
            level, targetAnchor, scanSizeX, scanSizeY, scanSizeZ, importRotation, ignoreAir, autoResizeCanvas, volume, historyManager
        );

        if (mc.f_91074_ != null) {
            mc.f_91074_.m_5496_(SoundEvents.f_12496_, 0.6f, 1.2f);
            mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.world_import.imported_chat", importedCount)), true);
        }

        // onStructureImported is null-checked before it runs but onClose is not, so onClose must
        // always be given.
        if (onStructureImported != null) {
            onStructureImported.run();
        }
        onClose.run();
    }

    private void executeSaveAsNewProject() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;

        // Folds any angle into 0–359, negatives included: -90 gives ((-90 % 360) + 360) % 360 =
        // 270.
        int normRot = ((importRotation % 360) + 360) % 360;
        // A quarter turn swaps the horizontal extents: a 16×8×32 scan at 90 degrees gives a
        // 32×8×16 project volume.
        int outX = (normRot == 90 || normRot == 270) ? scanSizeZ : scanSizeX;
        int outZ = (normRot == 90 || normRot == 270) ? scanSizeX : scanSizeZ;

        VoxelVolume tempVolume = new VoxelVolume(outX, scanSizeY, outZ);
        int count = 0;

        // Walks the unrotated box with the anchor as its minimum corner; only the destination cell
        // and block state are rotated.
        for (int x = 0; x < scanSizeX; x++) {
            for (int y = 0; y < scanSizeY; y++) {
                for (int z = 0; z < scanSizeZ; z++) {
                    BlockPos worldPos = targetAnchor.m_7918_(x, y, z);
                    BlockState worldState = level.m_8055_(worldPos);

                    // Blocks whose state passes this check are skipped and not counted, so count
                    // equals the number of blocks placed in tempVolume.
                    if (worldState.m_60795_()) continue;

                    // The rotated offset depends on the X and Z extents of the source box, so the
                    // full scan sizes are passed along with normRot.
                    BlockPos dest = HologramManager.getRotatedOffset(x, y, z, scanSizeX, scanSizeZ, normRot);
                    BlockState orientated = HologramManager.rotateBlockState(worldState, normRot);
                    tempVolume.setBlock(dest.m_123341_(), dest.m_123342_(), dest.m_123343_(), orientated);
                    count++;
                }
            }
        }

        // Nothing is saved when the box yields no blocks; the error shows in the status line and
        // the dialog stays open.
        if (count == 0) {
            statusMessage = I18n.m_118938_("architect.world_import.empty_err");
            statusColor = 0xFFFF4444;
            return;
        }

        // The project name is the prefix plus local time to the second, in
        // year-month-day_hour-minute-second order.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String projName = "world_capture_" + timeStamp;

        // Success and failure both leave the dialog open, so the result stays visible in the
        // status line.
        boolean saved = ArchitectProjectManager.saveProject(projName, tempVolume);
        if (saved) {
            statusMessage = "✔ " + I18n.m_118938_("architect.world_import.saved_success") + ": " + projName;
            statusColor = 0xFF52DE97;
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5496_(SoundEvents.f_12496_, 0.6f, 1.2f);
                mc.f_91074_.m_5661_(Component.m_237113_(I18n.m_118938_("architect.world_import.saved_chat", projName, count)), false);
            }
        } else {
            statusMessage = "✕ " + I18n.m_118938_("architect.world_import.save_fail");
            statusColor = 0xFFFF4444;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key code 256 is GLFW's Escape; any other key returns false so it can be handled
        // elsewhere.
        if (keyCode == 256) { // ESC
            onClose.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return false;
    }
}
