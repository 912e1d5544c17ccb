// Stand-in for Minecraft's StringTag (not the game's code).
package net.minecraft.nbt;

public class StringTag implements Tag {
    public final String value;

    public StringTag(String value) { this.value = value; }

    @Override
    public byte m_7060_() { return TAG_STRING; }
}
