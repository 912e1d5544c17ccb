/*
 * Draws the hologram HUD each frame through render(), which reads state from WorldImportManager,
 * HologramManager and HologramHudConfig and chooses what to draw. The world-import banner takes
 * over the whole HUD. Otherwise a build-pending banner is drawn on its own. Otherwise the
 * transform banner is drawn, and then, if the HUD is visible, a targeted-ghost banner and a status
 * card. The status card is drawn in compact or full style and placed by computeCardOrigin from the
 * configured corner and offsets, clamped to the screen. The class keeps no state of its own, so
 * every value is read fresh on each call.
 */
package com.example.blockfinder.architect.hologram;

import com.example.blockfinder.KeyBindings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** HUD overlay for hologram status. */
public class HologramHudOverlay {

    /**
     * Entry point for each frame. It returns early when either client field checked here is null,
     * because later steps use them: one is passed to inventory counting and the creative check,
     * and the other supplies the time for the celebration check.
     */
    public static void render(GuiGraphics guiGraphics, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Font font = mc.f_91062_;

        // World Import ADJUST_POS live banner
        if (WorldImportManager.isActive()) {
            // Returning here means hologram banners and cards never appear while a world import is
            // active, even if a hologram project is also active.
            renderImportAdjustBanner(guiGraphics, font, screenWidth);
            return;
        }

        // Without an active hologram and a volume there is nothing to report, so the transform
        // banner is skipped as well.
        if (!HologramManager.isActive() || HologramManager.getVolume() == null) return;

        // BUILD_PENDING banner
        if (HologramManager.isBuildPending()) {
            // The same banner method is reused, and it checks isBuildPending itself to switch to
            // green styling. The return suppresses the status card while a build is pending.
            renderTransformModeBanner(guiGraphics, font, screenWidth);
            return;
        }

        // TRANSFORM banner
        boolean isTransform = HologramManager.isTransformMode();
        // Drawn before the visibility check, so hiding the HUD never hides this banner.
        // isTransform is also passed down so that top-anchored cards start at y=50, below the
        // banner's 8..46 span.
        if (isTransform) {
            renderTransformModeBanner(guiGraphics, font, screenWidth);
        }

        // HUD visibility: the TRANSFORM banner above is drawn regardless
        if (!HologramHudConfig.isHudVisible()) return;

        // Read once and shared by the bottom banner and the tip box of the full card.
        HologramManager.TargetedGhostBlock targeted = HologramManager.getTargetedGhostBlock();

        // Targeted ghost info
        if (targeted != null && HologramHudConfig.isShowTargetedBlockBanner()) {
            // Both this banner and the tip box in the full card use the same config flag, so with
            // the full style the targeted block's information can appear in both places.
            renderTargetedGhostBanner(guiGraphics, font, mc, targeted, screenWidth, screenHeight);
        }

        // Status card (position + style from config)
        renderStatusCard(guiGraphics, font, mc, targeted, screenWidth, screenHeight, isTransform);
    }

    /** World Import ADJUST_POS modunda canlı yapıştır önizleme HUD'u. */
    private static void renderImportAdjustBanner(GuiGraphics gui, Font font, int sw) {
        // Caps the width at 360 but leaves an 8px margin on each side on narrow screens. For
        // example, sw=300 gives w=284 and x=8.
        int w = Math.min(sw - 16, 360);
        int h = 50;
        int x = (sw - w) / 2;
        int y = 8;
        gui.m_280509_(x, y, x + w, y + h, 0xF010141E);
        gui.m_280637_(x, y, w, h, 0xFF00E5FF);
        String title = I18n.m_118938_("architect.world_import.live_hud_title");
        gui.m_280056_(font, title, x + 8, y + 4, 0xFF00E5FF, false);
        // Telemetry satırı
        BlockPos anchor = WorldImportManager.getAnchorPos();
        // Arguments go in placeholder order: anchor x, y, z; size x, y, z; rotation; cached
        // non-air count. The anchor is dereferenced directly, so this relies on the import manager
        // having an anchor while active.
        String telemetry = I18n.m_118938_("architect.world_import.live_hud_telemetry",
                anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(),
                WorldImportManager.getSizeX(), WorldImportManager.getSizeY(), WorldImportManager.getSizeZ(),
                WorldImportManager.getRotationDeg(), WorldImportManager.getCachedNonAirCount());
        // The pose is saved, moved to (x+8, y+16) and scaled by 0.72, then restored at the end so
        // the scale does not affect later drawing. The line offsets 0, 12 and 23 are in scaled
        // units, which puts them at about 0, 8.6 and 16.6 screen pixels.
        gui.m_280168_().m_85836_();
        gui.m_280168_().m_252880_(x + 8, y + 16, 0);
        gui.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
        gui.m_280056_(font, telemetry, 0, 0, 0xFF52DE97, false);
        gui.m_280056_(font,
                I18n.m_118938_("architect.world_import.live_hud_nav"),
                0, 12, 0xFFE0E6ED, false);
        gui.m_280056_(font,
                I18n.m_118938_("architect.world_import.live_hud_action"),
                0, 23, 0xFFFFFFFF, false);
        gui.m_280168_().m_85849_();
    }

    /** TRANSFORM MODE banner — sabit yer (ekran üstü, yatay ortada). */
    private static void renderTransformModeBanner(GuiGraphics guiGraphics, Font font, int screenWidth) {
        // Fixed size, centred horizontally; screenWidth 480 gives bannerX=80. It spans y 8..46,
        // which is why computeCardOrigin moves top cards to y=50 in transform mode.
        int bannerW = 320;
        int bannerH = 38;
        int bannerX = (screenWidth - bannerW) / 2;
        int bannerY = 8;

        // BUILD_PENDING farklı görsel (yeşil kenarlık)
        boolean isBuild = HologramManager.isBuildPending();
        guiGraphics.m_280509_(bannerX, bannerY, bannerX + bannerW, bannerY + bannerH, 0xF010141E);
        guiGraphics.m_280637_(bannerX, bannerY, bannerW, bannerH,
                isBuild ? 0xFF00E575 : 0xFFFF9E00);

        String title = isBuild
            ? I18n.m_118938_("architect.hud.live_preview_title")
            : I18n.m_118938_("architect.hud.transform_title");
        int titleColor = isBuild ? 0xFF00E575 : 0xFFFFB703;
        guiGraphics.m_280056_(font, title, bannerX + 8, bannerY + 4, titleColor, false);

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(bannerX + 8, bannerY + 16, 0);
        guiGraphics.m_280168_().m_85841_(0.72f, 0.72f, 1.0f);
        // The navigation line is the same in both modes; only the title, the colours and the
        // action line differ.
        guiGraphics.m_280056_(font, I18n.m_118938_("architect.hud.transform_nav"), 0, 0, 0xFFE0E6ED, false);
        String action = isBuild
            ? I18n.m_118938_("architect.hud.action_build")
            : I18n.m_118938_("architect.hud.action_transform");
        guiGraphics.m_280056_(font, action, 0, 11, 0xFFFFFFFF, false);
        guiGraphics.m_280168_().m_85849_();
    }

    /** Compact targeted ghost block banner. */
    private static void renderTargetedGhostBanner(GuiGraphics guiGraphics, Font font,
                                                   Minecraft mc,
                                                   HologramManager.TargetedGhostBlock targeted,
                                                   int screenWidth, int screenHeight) {
        Block ghostBlock = targeted.state.m_60734_();
        String ghostName = ghostBlock.m_49954_().getString();
        int available = HologramManager.countBlockInInventory(mc.f_91074_, ghostBlock);
        boolean isCreative = mc.f_91074_.m_7500_();

        // Context-aware action text
        String actionText;
        // Creative mode takes priority, so the inventory count only chooses the text in
        // survival-style play.
        if (isCreative) {
            actionText = I18n.m_118938_("architect.hud.action_middle_creative");
        } else if (available > 0) {
            actionText = I18n.m_118938_("architect.hud.action_middle_inventory");
        } else {
            actionText = I18n.m_118938_("architect.hud.action_not_in_inventory");
        }

        // Creative shows a fixed label; otherwise the count is shown, including a count of 0 when
        // the block is missing.
        String availText = isCreative ? I18n.m_118938_("architect.hud.creative") : "✔ " + available + " " + I18n.m_118938_("architect.hud.count_suffix");
        String line = "🎯 " + ghostName + "  |  " + availText + "  |  " + actionText;
        int textWidth = font.m_92895_(line);
        // The width comes from the measured text plus 7px padding on each side, and the banner is
        // centred 64px above the bottom edge. Text 200px wide gives bannerW=214 and, on a 480-wide
        // screen, bannerX=133.
        int bannerW = textWidth + 14;
        int bannerH = 14;
        int bannerX = (screenWidth - bannerW) / 2;
        int bannerY = screenHeight - 64;

        guiGraphics.m_280509_(bannerX, bannerY, bannerX + bannerW, bannerY + bannerH, 0xEE0E131D);
        // The border turns red only when the player is not in creative mode and has none of the
        // block.
        int borderColor = (available > 0 || isCreative) ? 0xFF00FFCC : 0xFFFF5555;
        guiGraphics.m_280637_(bannerX, bannerY, bannerW, bannerH, borderColor);

        guiGraphics.m_280056_(font, line, bannerX + 7, bannerY + 3, 0xFFFFFFFF, false);
    }

    // ============================================================
    // Position/Offset Helpers + Card Renderers
    // ============================================================

    /**
     * Kart pozisyonu + offset'i hesaplayıcı.
     * Returns [X, Y] tuple.
     */
    private static int[] computeCardOrigin(int cardW, int cardH, int screenWidth, int screenHeight,
                                             boolean isTransform) {
        // Computes the card's top-left corner as {x, y}, from the configured anchor plus the
        // config offsets, then clamps it to the screen.
        HologramHudConfig.HudPosition pos = HologramHudConfig.getPosition();
        int margin = 8;
        int baseX, baseY;

        switch (pos) {
            // Only the top anchors react to transform mode. The two bottom anchors use different
            // gaps (28 vs 12), and default covers MIDDLE_RIGHT and any other value.
            case TOP_LEFT -> { baseX = margin; baseY = isTransform ? 50 : margin; }
            case TOP_RIGHT -> { baseX = screenWidth - cardW - margin; baseY = isTransform ? 50 : margin; }
            case BOTTOM_LEFT -> { baseX = margin; baseY = screenHeight - cardH - 28; }
            case BOTTOM_RIGHT -> { baseX = screenWidth - cardW - margin; baseY = screenHeight - cardH - 12; }
            case MIDDLE_LEFT -> { baseX = margin; baseY = (screenHeight - cardH) / 2; }
            default -> { baseX = screenWidth - cardW - margin; baseY = (screenHeight - cardH) / 2; }
        }

        // Offsets are applied after the base position, so the clamp below also limits how far a
        // user offset can push the card.
        int x = baseX + HologramHudConfig.getOffsetX();
        int y = baseY + HologramHudConfig.getOffsetY();
        // The inner max(2, …) stops the upper bound falling below 2 when the card is wider than
        // the screen; then x becomes 2. Example: screenWidth 400, cardW 224, TOP_RIGHT base 168,
        // offsetX +50 gives 218, clamped to 174.
        x = Math.max(2, Math.min(Math.max(2, screenWidth - cardW - 2), x));
        y = Math.max(2, Math.min(Math.max(2, screenHeight - cardH - 2), y));
        return new int[]{x, y};
    }

    private static void renderStatusCard(GuiGraphics guiGraphics, Font font, Minecraft mc,
                                          HologramManager.TargetedGhostBlock targeted,
                                          int screenWidth, int screenHeight, boolean isTransform) {
        HologramManager.HologramProject focused = HologramManager.getFocusedProject();
        if (focused == null) return;

        HologramHudConfig.HudStyle style = HologramHudConfig.getStyle();
        // Any style other than COMPACT falls through to the full card.
        if (style == HologramHudConfig.HudStyle.COMPACT) {
            renderCompactStatusCard(guiGraphics, font, mc, focused, screenWidth, screenHeight, isTransform);
        } else {
            renderFullStatusCard(guiGraphics, font, mc, focused, targeted, screenWidth, screenHeight, isTransform);
        }
    }

    /**
     * COMPACT stil — dar (166px), tek satır + ince progress bar.
     * TRANSFORM modda da render edilir.
     */
    private static void renderCompactStatusCard(GuiGraphics guiGraphics, Font font, Minecraft mc,
                                                HologramManager.HologramProject focused,
                                                int screenWidth, int screenHeight, boolean isTransform) {
        int wrongCount = focused.getWrongCount();
        float progressPct = focused.getProgressPercentage();
        int totalProjects = HologramManager.getActiveProjects().size();
        int focusedIdx = HologramManager.getFocusedIndex();
        // The celebration window is checked against the time value read from the level on each
        // frame.
        boolean celebration = focused.isCelebrationActive(mc.f_91073_.m_46467_());

        // Sağ blok (%, ⚠) değişmez, sol ad kırpılır.

        int cardW = 166;
        int barH = 3;
        int cardH = 22;

        int[] origin = computeCardOrigin(cardW, cardH, screenWidth, screenHeight, isTransform);
        int cardX = origin[0];
        int cardY = origin[1];

        // The celebration card replaces the normal content with a full bar and the name cut to at
        // most 16 characters. The return skips the percentage and wrong-count layout.
        if (celebration) {
            guiGraphics.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE162214);
            guiGraphics.m_280637_(cardX, cardY, cardW, cardH, 0xFFFFD700);
            String text = "🎉 " + truncate(focused.getName(), 16) + " 100%";
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(cardX + 6, cardY + 4, 0);
            guiGraphics.m_280168_().m_85841_(0.78f, 0.78f, 1.0f);
            guiGraphics.m_280056_(font, text, 0, 0, 0xFFFFD700, false);
            guiGraphics.m_280168_().m_85849_();
            // Celebration bar (yeşil, dolu)
            int barX = cardX + 6;
            int barY = cardY + cardH - barH - 4;
            int barW = cardW - 12;
            guiGraphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF00E575);
            guiGraphics.m_280637_(barX, barY, barW, barH, 0xFF52DE97);
            return;
        }

        // === Arkaplan + kenarlık ===
        guiGraphics.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, 0xDD141822);
        guiGraphics.m_280637_(cardX, cardY, cardW, cardH, 0xFF00E5FF);

        // === SOL BLOK: ghost + ad (kısaltılmış) + idx ===
        String pct = String.format("%.0f%%", progressPct);
        String wrong = wrongCount > 0 ? " ⚠" + wrongCount : "";
        String rightStr = pct + wrong;
        float rightScale = 0.76f;
        int rightRawW = font.m_92895_(rightStr);
        // The right block is measured unscaled and converted to screen pixels at 0.76, rounding up
        // so that it never overlaps the name; raw 30 gives 23.
        int rightScaledW = (int) Math.ceil(rightRawW * rightScale);
        String idx = totalProjects > 1 ? " (" + (focusedIdx + 1) + "/" + totalProjects + ")" : "";
        String ghost = "👻 ";
        // Kullanılabilir sol ad genişliği (ölçeksiz piksel)
        int availForLeft = Math.max(24, cardW - 14 - rightScaledW);
        int idxScaledW = (int) Math.ceil(font.m_92895_(ghost + idx) * rightScale);
        // Subtracts the scaled width of the ghost prefix and index, then divides by the scale
        // because the name is drawn inside a 0.76 transform. For example, (129-30)/0.76 gives 130
        // unscaled pixels.
        int availNamePx = Math.max(12, (int) ((availForLeft - idxScaledW) / rightScale));
        // Kısaltma: tam font metriğine göre ölç, ellipsis dahil
        String rawName = focused.getName() != null ? focused.getName() : "";
        String name = rawName;
        int nameRawW = font.m_92895_(rawName);
        // Trims by measured pixel width, not by characters, leaving room for the ellipsis. At
        // least 6px is kept even when almost no space remains.
        if (nameRawW > availNamePx) {
            int ellW = font.m_92895_("…");
            String trimmed = font.m_92834_(rawName, Math.max(6, availNamePx - ellW));
            name = trimmed + "…";
        }
        String leftStr = ghost + name + idx;

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(cardX + 6, cardY + 4, 0);
        guiGraphics.m_280168_().m_85841_(rightScale, rightScale, 1.0f);
        guiGraphics.m_280056_(font, leftStr, 0, 0, 0xFF00E5FF, false);
        guiGraphics.m_280168_().m_85849_();

        // === SAĞ BLOK: % + wrong ⚠ ===
        int leftAnchor = cardX + cardW - 6 - rightScaledW;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(leftAnchor, cardY + 4, 0);
        guiGraphics.m_280168_().m_85841_(rightScale, rightScale, 1.0f);
        guiGraphics.m_280056_(font, pct, 0, 0, 0xFF52DE97, false);
        if (wrongCount > 0) {
            // The x position is pct's unscaled width because it is drawn inside the same scaled
            // transform, directly after the percentage.
            guiGraphics.m_280056_(font, wrong, font.m_92895_(pct), 0, 0xFFFF4444, false);
        }
        guiGraphics.m_280168_().m_85849_();

        // === PROGRESS BAR ===
        int barX = cardX + 6;
        int barY = cardY + cardH - barH - 4;
        int barW = cardW - 12;
        guiGraphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF0A0C10);
        // Fill width truncates toward zero, so values under one pixel draw no fill; barW 154 at
        // 50% gives 77.
        int fillW = (int) (barW * (progressPct / 100.0f));
        if (fillW > 0) {
            guiGraphics.m_280509_(barX, barY, barX + fillW, barY + barH, 0xFF00E575);
        }
        // The outline is drawn after the fill so that it stays visible over the green part.
        guiGraphics.m_280637_(barX, barY, barW, barH, 0xFF353D50);
    }

    /**
     * FULL stil — ayrıntılı kart.
     */
    private static void renderFullStatusCard(GuiGraphics guiGraphics, Font font, Minecraft mc,
                                             HologramManager.HologramProject focused,
                                             HologramManager.TargetedGhostBlock targeted,
                                             int screenWidth, int screenHeight, boolean isTransform) {
        int total = focused.getTotalBlockCount();
        int completed = focused.getCompletedCount();
        int wrongCount = focused.getWrongCount();
        float progressPct = focused.getProgressPercentage();
        BlockPos anchor = focused.getAnchorPos();
        String modeLabel = focused.getDisplayMode().getLabel();
        int totalProjects = HologramManager.getActiveProjects().size();
        int focusedIdx = HologramManager.getFocusedIndex();
        String toggleKey = KeyBindings.TOGGLE_HOLOGRAM_KEY.m_90863_().getString();
        String cycleKey = KeyBindings.CYCLE_HOLOGRAM_MODE_KEY.m_90863_().getString();
        String interactHints;
        // With several projects the hint names only the cycle key; a single project gets both the
        // toggle key and the cycle key.
        if (totalProjects > 1) {
            interactHints = I18n.m_118938_("architect.hud.hints_multi", cycleKey);
        } else {
            interactHints = I18n.m_118938_("architect.hud.hints_single", toggleKey, cycleKey);
        }

        boolean celebration = focused.isCelebrationActive(mc.f_91073_.m_46467_());
        int cardW = 224;
        int cardH;
        // Height is fixed before placement because computeCardOrigin clamps using it. The extra
        // 10px with wrong blocks holds the third scaled line at offset 18, which is 13.5 screen
        // pixels.
        if (celebration) cardH = 42;
        else if (wrongCount > 0) cardH = 46;
        else cardH = 36;

        int[] origin = computeCardOrigin(cardW, cardH, screenWidth, screenHeight, isTransform);
        int cardX = origin[0];
        int cardY = origin[1];

        if (celebration) {
            guiGraphics.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, 0xEE162214);
            guiGraphics.m_280637_(cardX, cardY, cardW, cardH, 0xFFFFD700);
            guiGraphics.m_280056_(font, I18n.m_118938_("architect.hud.congrats"), cardX + 6, cardY + 4, 0xFFFFD700, false);
            int barX = cardX + 6;
            int barY = cardY + 16;
            int barW = cardW - 12;
            int barH = 5;
            guiGraphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF00E575);
            guiGraphics.m_280637_(barX, barY, barW, barH, 0xFF52DE97);
            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(cardX + 6, cardY + 25, 0);
            guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
            guiGraphics.m_280056_(font, I18n.m_118938_("architect.hud.completed_desc", focused.getName(), total), 0, 0, 0xFFE0E6ED, false);
            guiGraphics.m_280056_(font, interactHints, 0, 9, 0xFF8A99AD, false);
            guiGraphics.m_280168_().m_85849_();
            return;
        }

        // Normal card
        guiGraphics.m_280509_(cardX, cardY, cardX + cardW, cardY + cardH, 0xDD141822);
        guiGraphics.m_280637_(cardX, cardY, cardW, cardH, 0xFF00E5FF);

        String title;
        if (totalProjects > 1) {
            // With several projects the title carries the truncated name, a 1-based index and the
            // mode label; a single project uses the translated title with only the mode.
            title = String.format("👻 %s (%d/%d) [%s]", truncate(focused.getName(), 14),
                    focusedIdx + 1, totalProjects, modeLabel);
        } else {
            title = I18n.m_118938_("architect.hud.ghost_title_single", modeLabel);
        }
        guiGraphics.m_280056_(font, title, cardX + 6, cardY + 4, 0xFF00E5FF, false);

        int barX = cardX + 6;
        int barY = cardY + 16;
        int barW = cardW - 12;
        int barH = 5;
        guiGraphics.m_280509_(barX, barY, barX + barW, barY + barH, 0xFF0A0C10);
        // Same fill rule as the compact bar, over the wider bar: barW 212 at 25% gives 53.
        int fillW = (int) (barW * (progressPct / 100.0f));
        if (fillW > 0) {
            guiGraphics.m_280509_(barX, barY, barX + fillW, barY + barH, 0xFF00E575);
        }
        guiGraphics.m_280637_(barX, barY, barW, barH, 0xFF353D50);

        // Completed count, total and percentage are passed in that order to the translation's
        // placeholders.
        String progressText = I18n.m_118938_("architect.hud.progress", completed, total, progressPct);
        String posText = I18n.m_118938_("architect.hud.pos_info", anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(), focused.getRotationDeg());

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(cardX + 6, cardY + 24, 0);
        guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);
        guiGraphics.m_280056_(font, progressText + " | " + posText, 0, 0, 0xFFE0E6ED, false);
        guiGraphics.m_280056_(font, interactHints, 0, 9, 0xFF8A99AD, false);

        if (wrongCount > 0) {
            String wrongText = I18n.m_118938_("architect.hud.wrong_blocks", wrongCount);
            guiGraphics.m_280056_(font, wrongText, 0, 18, 0xFFFF4444, false);
        }
        guiGraphics.m_280168_().m_85849_();

        // Hedeflenen hayalet blok bilgisi (full stilde, kartın altında veya üstünde)
        if (targeted != null && HologramHudConfig.isShowTargetedBlockBanner()) {
            int tipBannerH = 24;
            HologramHudConfig.HudPosition pos = HologramHudConfig.getPosition();
            boolean alignBelow = pos == HologramHudConfig.HudPosition.BOTTOM_LEFT
                    || pos == HologramHudConfig.HudPosition.BOTTOM_RIGHT
                    || cardY + cardH + 4 + tipBannerH > screenHeight - 2;
            // Above-card placement is clamped to y=2. For example, cardY 8 and cardH 36 put the
            // tip below at y=48.
            int tipY = alignBelow ? Math.max(2, cardY - tipBannerH - 4) : cardY + cardH + 4;

            guiGraphics.m_280509_(cardX, tipY, cardX + cardW, tipY + tipBannerH, 0xEE111827);
            guiGraphics.m_280637_(cardX, tipY, cardW, tipBannerH, 0xFF00FFCC);

            Block ghostBlock = targeted.state.m_60734_();
            String ghostName = ghostBlock.m_49954_().getString();
            // Uses the same inventory count and creative check as the bottom banner, so both show
            // matching availability.
            int available = HologramManager.countBlockInInventory(mc.f_91074_, ghostBlock);
            boolean isCreative = mc.f_91074_.m_7500_();

            guiGraphics.m_280056_(font, "🎯 " + ghostName, cardX + 6, tipY + 3, 0xFF00FFCC, false);

            guiGraphics.m_280168_().m_85836_();
            guiGraphics.m_280168_().m_252880_(cardX + 6, tipY + 13, 0);
            guiGraphics.m_280168_().m_85841_(0.75f, 0.75f, 1.0f);

            String invLine;
            if (isCreative) {
                invLine = I18n.m_118938_("architect.hud.inv_creative");
            } else if (available > 0) {
                invLine = I18n.m_118938_("architect.hud.inv_available", available);
            } else {
                invLine = I18n.m_118938_("architect.hud.inv_missing");
            }
            // Gold for creative, green when in inventory, red when missing; this matches the
            // choice of text above.
            int invColor = isCreative ? 0xFFFFD700 : (available > 0 ? 0xFF00E575 : 0xFFFF4444);
            guiGraphics.m_280056_(font, invLine, 0, 0, invColor, false);
            guiGraphics.m_280168_().m_85849_();
        }
    }

    /**
     * Null becomes an empty string. A longer string keeps maxLen-1 characters plus an ellipsis, so
     * a 20-character name with maxLen 14 becomes 13 characters plus "…".
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) return "";
        return s.length() > maxLen ? s.substring(0, maxLen - 1) + "…" : s;
    }

}
