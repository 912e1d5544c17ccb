// Stand-in for Minecraft's IntTag (not the game's code).
package net.minecraft.nbt;

public class IntTag implements Tag {
    public final int value;

    public IntTag(int value) { this.value = value; }

    public static IntTag m_128679_(int value) { return new IntTag(value); }

    @Override
    public byte m_7060_() { return TAG_INT; }
}
