/*
 * Declares the three key mappings the mod registers at startup and tests against key events, all
 * under one controls category. The numbers are only default key codes, which players can rebind.
 */
package com.example.blockfinder;

import net.minecraft.client.KeyMapping;

/** The mod's key mappings (raw GLFW key codes). */
public final class KeyBindings {
    public static final String CATEGORY = "key.categories.blockfinder";

    /** Opens the Architect studio. */
    public static final KeyMapping OPEN_STUDIO_KEY = new KeyMapping("key.blockfinder.open_studio", 66, CATEGORY);
    /** Shows or hides the focused hologram. */
    public static final KeyMapping TOGGLE_HOLOGRAM_KEY = new KeyMapping("key.blockfinder.toggle_hologram", 72, CATEGORY);
    /** Focuses the next hologram; with only one, switches it between translucent and opaque. */
    public static final KeyMapping CYCLE_HOLOGRAM_MODE_KEY = new KeyMapping("key.blockfinder.cycle_hologram", 74, CATEGORY);

    private KeyBindings() {}
}
