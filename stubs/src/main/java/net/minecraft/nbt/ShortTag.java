// Stand-in for Minecraft's ShortTag (not the game's code).
package net.minecraft.nbt;

public class ShortTag implements Tag {
    public final short value;

    public ShortTag(short value) { this.value = value; }

    @Override
    public byte m_7060_() { return TAG_SHORT; }
}
