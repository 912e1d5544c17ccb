// Stand-in for Minecraft's Font (not the game's code): 6 pixels a character, colour codes
// ("§x") take no width, 9 pixels a line.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public int m_92895_(String text) {
        if (text == null) return 0;
        String plain = text.replaceAll("§.", "");
        return plain.codePointCount(0, plain.length()) * CHAR_WIDTH;
    }

    /** The longest start of the text that fits the width. */
    public String m_92834_(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && m_92895_(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }
}
