// Stand-in for Minecraft's ByteArrayTag (not the game's code).
package net.minecraft.nbt;

public class ByteArrayTag implements Tag {
    public final byte[] value;

    public ByteArrayTag(byte[] value) { this.value = value; }

    @Override
    public byte m_7060_() { return TAG_BYTE_ARRAY; }
}
