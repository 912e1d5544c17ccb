// Stand-in for Minecraft's NbtIo (not the game's code): gzip NBT files, big-endian, with an
// unnamed root compound, as other NBT tools read them.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /** Writes a compressed file. */
    public static void m_128944_(CompoundTag root, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(root, out);
        }
    }

    /** Reads a compressed file. */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof IntTag t) out.writeInt(t.value);
        else if (tag instanceof ShortTag t) out.writeShort(t.value);
        else if (tag instanceof StringTag t) out.writeUTF(t.value);
        else if (tag instanceof ByteArrayTag t) { out.writeInt(t.value.length); out.write(t.value); }
        else if (tag instanceof ListTag l) {
            out.writeByte(l.isEmpty() ? 0 : l.get(0).m_7060_());
            out.writeInt(l.size());
            for (Tag t : l) write(t, out);
        } else if (tag instanceof CompoundTag c) {
            for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                out.writeByte(e.getValue().m_7060_());
                out.writeUTF(e.getKey());
                write(e.getValue(), out);
            }
            out.writeByte(0);
        }
    }

    private static Tag read(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_SHORT: return new ShortTag(in.readShort());
            case Tag.TAG_STRING: return new StringTag(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new ByteArrayTag(b); }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(read(elementType, in));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                // No nesting limit here; the game refuses data nested deeper than 512 levels.
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    c.m_128365_(key, read(t, in));
                }
                return c;
            }
            default: throw new IOException("Tag type " + type + " is not used by the mod");
        }
    }
}
