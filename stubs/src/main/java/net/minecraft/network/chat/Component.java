// Stand-in for Minecraft's Component (not the game's code): a literal text or a translated key.
package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

public class Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    private Component(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static Component m_237113_(String text) { return new Component(text, null, null); }

    public static Component m_237115_(String key) { return new Component(null, key, new Object[0]); }

    public static Component m_237110_(String key, Object... args) { return new Component(null, key, args); }

    /**
     * Here translated text goes through String.format via I18n; the game's translatable components
     * accept only %s and %1$s style arguments.
     */
    public String getString() { return literal != null ? literal : I18n.m_118938_(key, args); }

    @Override
    public String toString() { return getString(); }
}
