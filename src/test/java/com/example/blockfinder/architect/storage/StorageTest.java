/*
 * Exercises ArchitectProjectManager and SchematicIO against a fresh temporary game directory in
 * each test. The canvas is 16×8×24 and holds one top-half, east-facing stair at (2,3,4) and one
 * stone at (5,1,20). Projects round-trip through save, list, load and delete, and autosave keeps
 * one named slot. Load rejects missing, malformed or unknown-block files without touching its
 * target. Both exports are read back with NbtIo and cover only the occupied box, x 2..5, y 1..3, z
 * 4..20, which gives size 4, 3, 17.
 */
package com.example.blockfinder.architect.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.example.blockfinder.architect.EditorScene;
import com.example.blockfinder.architect.model.VoxelVolume;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Projects, autosave, bill of materials and the two export formats, under a game directory. */
class StorageTest {
    /**
     * JUnit creates a new empty directory for each test.
     */
    @TempDir
    Path gameDir;
    private final BlockState stairs = EditorScene.state("oak_stairs")
            .m_61124_(BlockStateProperties.f_61374_, Direction.EAST).m_61124_(BlockStateProperties.f_61402_, Half.TOP);
    private final BlockState stone = EditorScene.state("stone");
    private VoxelVolume canvas;

    @BeforeEach
    void game() {
        // The instance is built only for its effect; the temp folder is the game directory that
        // the project and export folders are found under.
        new Minecraft(gameDir.toFile());
        canvas = new VoxelVolume(16, 8, 24);
        canvas.setBlock(2, 3, 4, stairs);
        canvas.setBlock(5, 1, 20, stone);
    }

    @Test
    void saveListLoadKeepsSizeAndEveryState() {
        assertTrue(ArchitectProjectManager.saveProject("tower", canvas));
        assertEquals(List.of("tower"), ArchitectProjectManager.listProjects());
        // The target starts at 32 cubed with a voxel at the origin. Load must resize it to 16×8×24
        // and drop that voxel, which leaves the count at 2.
        VoxelVolume loaded = new VoxelVolume(32, 32, 32);
        loaded.setBlock(0, 0, 0, stone);
        assertTrue(ArchitectProjectManager.loadProject("tower", loaded));
        assertArrayEquals(new int[]{16, 8, 24}, new int[]{loaded.getSizeX(), loaded.getSizeY(), loaded.getSizeZ()});
        assertEquals(2, loaded.getVoxelCount());
        // assertSame holds because block states are shared instances, so the stair's facing and
        // half come back by identity.
        assertSame(stairs, loaded.getBlock(2, 3, 4));
        assertSame(stone, loaded.getBlock(5, 1, 20));
        assertTrue(ArchitectProjectManager.deleteProject("tower"));
        assertTrue(ArchitectProjectManager.listProjects().isEmpty());
    }

    @Test
    void autosaveOverwritesItsOneSlot() {
        ArchitectProjectManager.autoSave(canvas);
        canvas.setBlock(0, 0, 0, stone);
        // The second autosave overwrites the first: one entry is listed, and loading gives the two
        // canvas voxels plus the new one at the origin, 3 in all.
        ArchitectProjectManager.autoSave(canvas);
        assertEquals(List.of(ArchitectProjectManager.AUTOSAVE_NAME), ArchitectProjectManager.listProjects());
        VoxelVolume loaded = new VoxelVolume(1, 1, 1);
        assertTrue(ArchitectProjectManager.loadProject(ArchitectProjectManager.AUTOSAVE_NAME, loaded));
        assertEquals(3, loaded.getVoxelCount());
    }

    @Test
    void aNameWithPathCharactersStaysInTheFolder() throws Exception {
        // Dots and slashes in the name must not lead outside the projects folder: exactly one file
        // appears in it and no escape folder is made.
        assertTrue(ArchitectProjectManager.saveProject("../../escape/x", canvas));
        try (var files = Files.list(ArchitectProjectManager.getProjectsDir())) {
            assertEquals(1, files.count());
        }
        assertFalse(Files.exists(gameDir.resolve("blockfinder/escape")));
        File nbt = ArchitectProjectManager.exportToStructureNbt("a/../../b", canvas);
        // The export for a name with dots and slashes lands directly in the exports folder.
        assertEquals(ArchitectProjectManager.getExportsDir().toFile(), nbt.getParentFile());
    }

    @Test
    void aMissingOrBrokenProjectLoadsNothing() throws Exception {
        VoxelVolume untouched = new VoxelVolume(4, 4, 4);
        untouched.setBlock(1, 1, 1, stone);
        // Each failing load returns false and leaves the target as it was, size 4 with stone at
        // (1,1,1).
        assertFalse(ArchitectProjectManager.loadProject("nothing", untouched));
        Files.createDirectories(ArchitectProjectManager.getProjectsDir());
        // Truncated JSON, cut off inside the palette array.
        Files.writeString(ArchitectProjectManager.getProjectsDir().resolve("broken.json"), "{\"sizeX\": 4, \"palette\": [");
        assertFalse(ArchitectProjectManager.loadProject("broken", untouched));
        // Well-formed JSON, but its one palette entry names a block that does not exist.
        Files.writeString(ArchitectProjectManager.getProjectsDir().resolve("unknown.json"),
                "{\"sizeX\":4,\"sizeY\":4,\"sizeZ\":4,\"palette\":[\"minecraft:no_such_block\"],\"voxels\":[[0,0,0,0]]}");
        assertFalse(ArchitectProjectManager.loadProject("unknown", untouched));
        assertEquals(4, untouched.getSizeX());
        assertSame(stone, untouched.getBlock(1, 1, 1));
    }

    @Test
    void billOfMaterialsCountsStacksMostUsedFirst() {
        VoxelVolume v = new VoxelVolume(16, 16, 16);
        // i % 16 and i / 16 lay 130 stones in rows of 16 up the y axis, rows 0 to 8, with the last
        // row holding 2.
        for (int i = 0; i < 130; i++) v.setBlock(i % 16, i / 16, 0, stone);
        v.setBlock(0, 0, 5, EditorScene.state("stone_slab").m_61124_(BlockStateProperties.f_61397_, SlabType.DOUBLE));
        var bill = ArchitectProjectManager.calculateBillOfMaterials(v);
        assertEquals(2, bill.size());
        // Most used comes first, so stone with 130 is ahead of the slab entry.
        assertSame(stone.m_60734_(), bill.get(0).block);
        assertEquals(130, bill.get(0).count);
        // 130 = 2 × 64 + 2, which is two full stacks and a remainder of 2.
        assertEquals(2, bill.get(0).getStacks());
        assertEquals(2, bill.get(0).getRemainder());
        assertEquals(2, bill.get(1).count, "a double slab takes two slabs");
    }

    @Test
    void structureNbtHasSizePaletteAndBlocks() throws Exception {
        CompoundTag root = NbtIo.m_128937_(ArchitectProjectManager.exportToStructureNbt("house", canvas));
        ListTag size = root.m_128437_("size", Tag.TAG_INT);
        // Size is measured over the occupied box: 5−2+1, 3−1+1 and 20−4+1.
        assertEquals(List.of(4, 3, 17), List.of(size.m_128775_(0), size.m_128775_(1), size.m_128775_(2)));
        assertEquals(ArchitectProjectManager.DATA_VERSION, root.m_128451_("DataVersion"));
        assertNotNull(root.m_128437_("entities", Tag.TAG_COMPOUND));
        ListTag palette = root.m_128437_("palette", Tag.TAG_COMPOUND);
        ListTag blocks = root.m_128437_("blocks", Tag.TAG_COMPOUND);
        assertEquals(2, blocks.size());
        // Blocks are matched by position rather than list order. Offsets are taken from the box
        // minimum (2,1,4), so the stair becomes (0,2,0) and the stone (3,0,16).
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            ListTag pos = b.m_128437_("pos", Tag.TAG_INT);
            // A block's state field is an index into the palette list.
            CompoundTag state = palette.m_128728_(b.m_128451_("state"));
            if (pos.m_128775_(0) == 0) {
                assertEquals(List.of(0, 2, 0), List.of(pos.m_128775_(0), pos.m_128775_(1), pos.m_128775_(2)));
                assertEquals("minecraft:oak_stairs", state.m_128461_("Name"));
                assertEquals("east", state.m_128469_("Properties").m_128461_("facing"));
                assertEquals("top", state.m_128469_("Properties").m_128461_("half"));
            } else {
                assertEquals("minecraft:stone", state.m_128461_("Name"));
                assertEquals(List.of(3, 0, 16), List.of(pos.m_128775_(0), pos.m_128775_(1), pos.m_128775_(2)));
            }
        }
    }

    @Test
    void spongeSchematicHasDimensionsPaletteAndVarintData() throws Exception {
        File file = SchematicIO.exportSpongeSchematic("house", canvas);
        assertTrue(file.getName().endsWith(".schem"));
        CompoundTag root = NbtIo.m_128937_(file);
        int w = root.m_128448_("Width"), h = root.m_128448_("Height"), l = root.m_128448_("Length");
        assertEquals(List.of(4, 3, 17), List.of(w, h, l));
        assertEquals(2, root.m_128451_("Version"));
        CompoundTag palette = root.m_128469_("Palette");
        // PaletteMax 3 counts air as well as the two placed states.
        assertEquals(3, root.m_128451_("PaletteMax"));
        String[] byId = new String[3];
        // Inverts the name-to-id palette so that each BlockData id can be turned back into its
        // state string.
        for (String key : palette.m_128431_()) byId[palette.m_128451_(key)] = key;
        List<String> cells = new ArrayList<>();
        // Reading the bytes directly as ids works only because every id is below 128, which keeps
        // each varint to one byte.
        for (byte v : root.m_128463_("BlockData")) {
            assertTrue(v >= 0, "three ids fit in one varint byte each");
            cells.add(byId[v]);
        }
        // Every cell of the box is stored, air included: 4 × 3 × 17 = 204.
        assertEquals(w * h * l, cells.size());
        // Cells run x + z·Width + y·Width·Length, so the stair at (0,2,0) is 136 and the stone at
        // (3,0,16) is 3 + 16·4 = 67. The state string lists every property, shape included.
        assertEquals("minecraft:oak_stairs[facing=east,half=top,shape=straight]", cells.get(0 + 2 * w * l));
        assertEquals("minecraft:stone", cells.get(3 + 16 * w));
        // Cell 1 is (1,0,0), which holds nothing and is stored as air.
        assertEquals("minecraft:air", cells.get(1));
    }
}
