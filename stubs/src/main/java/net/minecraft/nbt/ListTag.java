// Stand-in for Minecraft's ListTag (not the game's code): a list of tags of one type.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte m_7060_() { return TAG_LIST; }

    /**
     * An out-of-range index throws here; the game's list gives an empty compound.
     */
    public CompoundTag m_128728_(int i) { return get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public int m_128775_(int i) { return get(i) instanceof IntTag t ? t.value : 0; }
}
