/*
 * Writes every cell of the occupied box, empty ones too, as a varint index into a palette of block
 * state strings, then wraps the bytes, the palette and the box size in one NBT root written to the
 * exports folder.
 */
package com.example.blockfinder.architect.storage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.example.blockfinder.architect.model.VoxelVolume;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;

/** Sponge schematic (version 2) export of the canvas, cut to its voxels. */
public final class SchematicIO {
    private SchematicIO() {}

    public static File exportSpongeSchematic(String name, VoxelVolume volume) throws IOException {
        int[] b = ArchitectProjectManager.contentBounds(volume);
        // Bounds are inclusive, so a box from x 3 to 7 is 5 wide.
        int width = b[3] - b[0] + 1, height = b[4] - b[1] + 1, length = b[5] - b[2] + 1;
        Map<String, Integer> palette = new LinkedHashMap<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Index order is x fastest, then z, then y.
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    String state = BlockStateParser.m_116769_(volume.getBlock(b[0] + x, b[1] + y, b[2] + z));
                    // palette.size() is read before the new state is put, so ids run 0, 1, 2 in
                    // first-seen order.
                    int id = palette.computeIfAbsent(state, s -> palette.size());
                    // Varint: seven bits a byte, the high bit set while more follow.
                    while ((id & ~0x7F) != 0) {
                        // Example: id 300 is written as 0xAC then 0x02, the low seven bits first.
                        data.write((id & 0x7F) | 0x80);
                        id >>>= 7;
                    }
                    data.write(id);
                }
            }
        }
        CompoundTag paletteTag = new CompoundTag();
        palette.forEach((state, id) -> paletteTag.m_128365_(state, IntTag.m_128679_(id)));

        CompoundTag root = new CompoundTag();
        root.m_128405_("Version", 2);
        root.m_128405_("DataVersion", ArchitectProjectManager.DATA_VERSION);
        // The dimensions go in as short tags, while PaletteMax is the number of palette entries.
        root.m_128376_("Width", (short) width);
        root.m_128376_("Height", (short) height);
        root.m_128376_("Length", (short) length);
        root.m_128405_("PaletteMax", palette.size());
        root.m_128365_("Palette", paletteTag);
        root.m_128382_("BlockData", data.toByteArray());
        File file = ArchitectProjectManager.exportFile(name, ".schem");
        NbtIo.m_128944_(root, file);
        return file;
    }
}
