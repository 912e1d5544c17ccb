/*
 * Holds one message with an accent colour and the time it was shown. show records these, and
 * render draws the message in a pill centred horizontally at topY while its age is under
 * DISPLAY_MS, fading it over the last FADE_MS. Calling show again restarts the timing with the new
 * text, while clear or expiry resets the timestamp to 0.
 */
package com.example.blockfinder.architect.ui;

import com.example.blockfinder.architect.ArchitectTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Micro-toast: compact top-center pill that is shown for a short time (950 ms)
 * and fades out during its last 260 ms.
 */
public class MicroToastOverlay {
    private static final long DISPLAY_MS = 950;
    private static final long FADE_MS    = 260;

    private String   message  = "";
    private int      accentColor = ArchitectTheme.ACCENT_CYAN;
    private long     shownAtMs   = 0;

    public void show(String text) { show(text, ArchitectTheme.ACCENT_CYAN); }

    public void show(String text, int accentColor) {
        // Null or empty text is ignored, so any toast already running continues.
        if (text == null || text.isEmpty()) return;
        this.message     = text;
        this.accentColor = accentColor;
        this.shownAtMs   = System.currentTimeMillis();
    }

    public void clear() { shownAtMs = 0; message = ""; }

    public void render(GuiGraphics guiGraphics, int screenWidth, int topY, Font font) {
        // A shownAtMs of 0 marks that nothing is to be shown; both clear and expiry set it.
        if (shownAtMs == 0 || message.isEmpty()) return;
        long elapsed = System.currentTimeMillis() - shownAtMs;
        if (elapsed >= DISPLAY_MS) { shownAtMs = 0; return; }

        float alpha = 1f;
        // The fade starts at 690 ms; for example, elapsed 820 gives alpha 1 - 130/260 = 0.5 and
        // alphaInt 127.
        if (elapsed > DISPLAY_MS - FADE_MS) {
            alpha = Math.max(0f, 1f - (float)(elapsed - (DISPLAY_MS - FADE_MS)) / FADE_MS);
        }
        int alphaInt = (int)(alpha * 0xFF);
        // Frames below 12 out of 255 are skipped without resetting the toast.
        if (alphaInt < 12) return;

        float scale   = 0.78f;
        int   textW   = (int)(font.m_92895_(message) * scale);
        // Adds 7 on each side, matching the text offset of px + 7.
        int   pillW   = textW + 14;
        int   pillH   = 14;
        int   px      = (screenWidth - pillW) / 2;
        int   py      = topY;
        // The fade is scaled into the top byte of each colour, capping the background at 220 and
        // the border at 235. The border keeps only the low 24 bits of the accent.
        int   bg      = ((int)(alpha * 220) << 24) | 0x141821;
        int   border  = ((int)(alpha * 235) << 24) | (accentColor & 0xFFFFFF);
        int   textCol = (alphaInt << 24) | 0xE2E8F0;

        guiGraphics.m_280509_(px, py, px + pillW, py + pillH, bg);
        guiGraphics.m_280637_(px, py, pillW, pillH, border);

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(px + 7, py + 3.5f, 0f);
        guiGraphics.m_280168_().m_85841_(scale, scale, 1f);
        guiGraphics.m_280056_(font, message, 0, 0, textCol, false);
        guiGraphics.m_280168_().m_85849_();
    }
}
