// Stand-in for Minecraft's KeyMapping (not the game's code): a named key with a GLFW key code.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clicks;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    public String m_90860_() { return name; }

    /** The key's name: a letter or digit as itself. */
    public Component m_90863_() {
        boolean plain = (key >= 'A' && key <= 'Z') || (key >= '0' && key <= '9');
        return Component.m_237113_(plain ? String.valueOf((char) key) : "key " + key);
    }

    /** Whether a key event is this mapping's key. */
    public boolean m_90832_(int keysym, int scancode) { return keysym == key; }

    /** Counts a press, for {@link #m_90859_()}. */
    public void press() { clicks++; }

    /** True once for each press since the last call. */
    public boolean m_90859_() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
