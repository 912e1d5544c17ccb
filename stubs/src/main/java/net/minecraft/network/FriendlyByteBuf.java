// Stand-in for Minecraft's FriendlyByteBuf (not the game's code): bytes written, then read back.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.core.BlockPos;

/**
 * Writes and reads use separate streams, unlike Minecraft's single buffer: build one empty to
 * write, and one from bytes to read.
 */
public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final DataInputStream in;

    public FriendlyByteBuf() { this.in = null; }

    public FriendlyByteBuf(byte[] data) { this.in = new DataInputStream(new ByteArrayInputStream(data)); }

    public byte[] toByteArray() { return bytes.toByteArray(); }

    public FriendlyByteBuf writeShort(int v) { try { out.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
    public short readShort() { try { return in.readShort(); } catch (IOException e) { throw new UncheckedIOException(e); } }

    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            bytes.write((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        bytes.write(v);
        return this;
    }

    public int m_130242_() {
        try {
            int v = 0, shift = 0, b;
            do {
                b = in.readUnsignedByte();
                v |= (b & 0x7F) << shift;
                shift += 7;
            } while ((b & 0x80) != 0);
            return v;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes a two-byte length and modified UTF-8, where Minecraft writes a VarInt length and
     * UTF-8.
     */
    public FriendlyByteBuf m_130070_(String s) {
        try { out.writeUTF(s); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    public String m_130277_() { try { return in.readUTF(); } catch (IOException e) { throw new UncheckedIOException(e); } }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        try {
            out.writeInt(pos.m_123341_());
            out.writeInt(pos.m_123342_());
            out.writeInt(pos.m_123343_());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public BlockPos m_130135_() {
        try { return new BlockPos(in.readInt(), in.readInt(), in.readInt()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
