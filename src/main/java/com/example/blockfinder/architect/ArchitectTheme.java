/*
 * Central ARGB color constants for the Architect UI, grouped into viewport, panel, accent,
 * semantic, text, 3D-scene and cursor colors; it holds only static fields.
 */
package com.example.blockfinder.architect;

/**
 * Color palette for the Architect UI.
 * All colors are ARGB ints.
 */
public final class ArchitectTheme {
    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ArchitectTheme() {}

    // ── Viewport / world ──
    public static final int BG_VIEWPORT         = 0xFF14161C;

    // ── Panels ──
    public static final int PANEL_BG            = 0xF01E2129;
    /**
     * The top byte is alpha, so 0xF5 is slightly more opaque than the 0xF0 of PANEL_BG.
     */
    public static final int PANEL_HEADER_BG     = 0xF5181A20;
    public static final int CAPSULE_BG          = 0xDC161922;
    public static final int CAPSULE_BG_HOVER    = 0xEA222836;
    public static final int CAPSULE_SHADOW      = 0x55000000;
    public static final int CAPSULE_DIVIDER     = 0xFF2B3140;
    public static final int DRAWER_BG           = 0xEC141821;
    public static final int PANEL_BORDER        = 0xFF2F3440;
    public static final int PANEL_BORDER_FOCUSED= 0xFF4B5568;

    // ── Accents ──
    public static final int ACCENT_BLUE         = 0xFF3B82F6;
    public static final int ACCENT_BLUE_HOVER   = 0xFF60A5FA;
    /**
     * Same RGB as ACCENT_BLUE with alpha dropped from 0xFF to 0x44, so it tints rather than covers
     * what lies behind it.
     */
    public static final int ACCENT_BLUE_DIM     = 0x443B82F6;
    public static final int ACCENT_AMBER        = 0xFFFF9900;
    public static final int ACCENT_CYAN         = 0xFF06B6D4;
    public static final int ACCENT_ORANGE       = 0xFFFF7700;

    // ── Semantics ──
    public static final int SUCCESS             = 0xFF22C55E;
    public static final int DANGER              = 0xFFEF4444;
    public static final int DANGER_DIM          = 0x44EF4444;
    public static final int WARNING             = 0xFFF59E0B;

    // ── Text ──
    public static final int TEXT_PRIMARY        = 0xFFE2E8F0;
    public static final int TEXT_MUTED          = 0xFF848E9F;
    public static final int TEXT_DIM            = 0xFF535D6E;
    public static final int TEXT_ACTIVE         = 0xFF93C5FD;

    // ── 3D scene ──
    public static final int GRID_MINOR          = 0x228892A0;
    public static final int GRID_MAJOR          = 0x663B82F6;
    /**
     * The axis lines reuse the DANGER and ACCENT_BLUE RGB values at the partial alpha 0x88.
     */
    public static final int GRID_AXIS_X         = 0x88EF4444;
    public static final int GRID_AXIS_Z         = 0x883B82F6;
    public static final int BOUNDING_CAGE       = 0x3360A5FA;

    // Cursor highlights
    public static final int CURSOR_HOVER_FILL   = ACCENT_BLUE_DIM;
    public static final int CURSOR_HOVER_EDGE   = ACCENT_BLUE_HOVER;
    public static final int CURSOR_ERASE_FILL   = DANGER_DIM;
    public static final int CURSOR_ERASE_EDGE   = DANGER;
}
