// Stand-in for Minecraft's CompoundTag (not the game's code): named tags, in insertion order.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte m_7060_() { return TAG_COMPOUND; }

    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); }
    public void m_128376_(String key, short v) { tags.put(key, new ShortTag(v)); }
    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); }
    public void m_128382_(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }

    public Set<String> m_128431_() { return tags.keySet(); }
    /**
     * Only an IntTag is read; the game's getter reads any numeric tag, so a ShortTag gives 0 here
     * but its value there.
     */
    public int m_128451_(String key) { return tags.get(key) instanceof IntTag t ? t.value : 0; }
    public short m_128448_(String key) { return tags.get(key) instanceof ShortTag t ? t.value : 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag t ? t.value : ""; }
    public byte[] m_128463_(String key) { return tags.get(key) instanceof ByteArrayTag t ? t.value : new byte[0]; }
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag t ? t : new CompoundTag(); }

    /** The list under a key when its elements have the given type (an empty list also fits). */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).m_7060_() == type)) return l;
        return new ListTag();
    }
}
