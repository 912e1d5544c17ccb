/*
 * Holds the HUD card settings as static client state that lasts until the game closes: visibility,
 * one of six positions and a compact or full style. The toggle and cycle methods change a setting
 * and return the new value, so the caller can report it at once. Labels come from the language
 * file when their key exists there, and otherwise fall back to the built-in English text.
 */
package com.example.blockfinder.architect.hologram;

import net.minecraft.client.resources.language.I18n;

/** Where and how the hologram status card is drawn. */
public final class HologramHudConfig {

    public enum HudPosition {
        TOP_LEFT("Top Left"), TOP_RIGHT("Top Right"), BOTTOM_LEFT("Bottom Left"),
        BOTTOM_RIGHT("Bottom Right"), MIDDLE_LEFT("Middle Left"), MIDDLE_RIGHT("Middle Right");

        private final String label;

        HudPosition(String label) { this.label = label; }

        public String getLabel() {
            // The key is built from the lower-cased constant name, e.g. BOTTOM_RIGHT gives
            // architect.hud.position.bottom_right.
            String key = "architect.hud.position." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
    }

    public enum HudStyle {
        COMPACT("Compact"), FULL("Full");

        private final String label;

        HudStyle(String label) { this.label = label; }

        public String getLabel() {
            String key = "architect.hud.style." + name().toLowerCase();
            return I18n.m_118936_(key) ? I18n.m_118938_(key) : label;
        }
    }

    private static boolean hudVisible = true;
    private static HudPosition position = HudPosition.TOP_RIGHT;
    private static HudStyle style = HudStyle.FULL;

    private HologramHudConfig() {}

    public static boolean isHudVisible() { return hudVisible; }

    public static boolean toggleHudVisible() {
        hudVisible = !hudVisible;
        return hudVisible;
    }

    public static HudPosition getPosition() { return position; }

    public static HudPosition cyclePosition() {
        // Wraps in declaration order: MIDDLE_RIGHT (ordinal 5) plus 1 mod 6 gives TOP_LEFT.
        position = HudPosition.values()[(position.ordinal() + 1) % HudPosition.values().length];
        return position;
    }

    public static HudStyle getStyle() { return style; }

    public static HudStyle cycleStyle() {
        // With two styles, this simply alternates between COMPACT and FULL.
        style = HudStyle.values()[(style.ordinal() + 1) % HudStyle.values().length];
        return style;
    }

    /** The card's offset from its position, in GUI pixels. */
    public static int getOffsetX() { return 0; }
    public static int getOffsetY() { return 0; }

    public static boolean isShowTargetedBlockBanner() { return true; }
}
