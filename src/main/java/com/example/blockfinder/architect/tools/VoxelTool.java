/*
 * Enumerates the Architect editor's tools, each bundling a display glyph, a translation key for
 * its name and a default hotkey letter, all fixed at construction and exposed through plain
 * getters.
 */
package com.example.blockfinder.architect.tools;

import net.minecraft.network.chat.Component;

/** The tools available in the Architect editor. */
public enum VoxelTool {
    /**
     * Declaration order sets the order of values(), so inserting a constant shifts later ordinals.
     */
    SELECT    ("↖", "architect.tool.select",    "V"),
    PENCIL    ("✏", "architect.tool.pencil",    "P"),
    BRUSH     ("🖌", "architect.tool.brush",     "B"),
    BOX_FILL  ("■", "architect.tool.box",       "F"),
    PRIMITIVE ("🏠", "architect.tool.primitive", "G"),
    LINE      ("╱", "architect.tool.line",      "L"),
    EXTRUDE   ("⇪", "architect.tool.extrude",   "E"),
    SPRAY     ("⁖", "architect.tool.spray",     "S"),
    ERASER    ("✕", "architect.tool.eraser",    "X");

    private final String glyph;
    private final String translationKey;
    /**
     * Stored as a one-letter string, not a key code; BOX_FILL uses "F".
     */
    private final String defaultHotkey;

    VoxelTool(String glyph, String translationKey, String defaultHotkey) {
        this.glyph = glyph;
        this.translationKey = translationKey;
        this.defaultHotkey = defaultHotkey;
    }

    public String getGlyph() { return glyph; }
    public String getTranslationKey() { return translationKey; }
    public String getDefaultHotkey() { return defaultHotkey; }

    /**
     * Builds a new component from the translation key on every call; nothing is cached.
     */
    public Component getDisplayName() {
        return Component.m_237115_(translationKey);
    }
}
