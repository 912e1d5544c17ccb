// Stand-in for Minecraft's NBT Tag (not the game's code): a typed value of the NBT format.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_SHORT = 2, TAG_INT = 3, TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    /** The NBT type id. */
    byte m_7060_();
}
