// Stand-in for Minecraft's KeyMapping (not the game's code): a GLFW key code under a name.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final int key;

    /**
     * Name and category are dropped here; the game's mapping keeps both.
     */
    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    /** The key's name: a letter or digit as itself. */
    public Component m_90863_() {
        boolean plain = (key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9');
        return Component.m_237113_(plain ? String.valueOf((char) key) : "key " + key);
    }

    /** Whether a key event is this mapping's key. */
    public boolean m_90832_(int keysym, int scancode) { return keysym == key; }
}
