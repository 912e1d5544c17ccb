/*
 * Turns the canvas into files and back: projects are saved as JSON through ProjectFile, a palette
 * of block state strings plus one x, y, z, index row per voxel, and loaded by checking the whole
 * file before the canvas is resized and filled. The bill of materials counts blocks from the same
 * voxel list, and contentBounds and exportFile are shared with SchematicIO, so both exports cut to
 * the occupied box and land in the exports folder.
 */
package com.example.blockfinder.architect.storage;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.network.BuildPlacementPacket;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Saved projects (JSON files of block state strings under the game directory), the autosave slot,
 * the bill of materials and the structure-block {@code .nbt} export.
 */
public final class ArchitectProjectManager {
    public static final String AUTOSAVE_NAME = "autosave";
    /** Minecraft 1.20.1. */
    public static final int DATA_VERSION = 3465;
    private static final String EXT = ".json";
    private static final Gson GSON = new Gson();

    private ArchitectProjectManager() {}

    /** One block of the bill of materials: how many, in stacks of 64. */
    public static class MaterialEntry {
        public final Block block;
        public final int count;

        public MaterialEntry(Block block, int count) {
            this.block = block;
            this.count = count;
        }

        /**
         * Example: 130 blocks are 2 full stacks and a remainder of 2.
         */
        public int getStacks() { return count / 64; }
        public int getRemainder() { return count % 64; }
    }

    /** The saved form of a project. */
    private static class ProjectFile {
        int sizeX, sizeY, sizeZ;
        List<String> palette = new ArrayList<>();
        /** x, y, z, palette index for each voxel. */
        List<int[]> voxels = new ArrayList<>();
    }

    private static Path baseDir() {
        return Minecraft.m_91087_().f_91069_.toPath().resolve("blockfinder").resolve("architect");
    }

    public static Path getProjectsDir() { return baseDir().resolve("projects"); }

    public static Path getExportsDir() {
        Path dir = baseDir().resolve("exports");
        try {
            // Creation failure is ignored here; writing into a missing folder then fails in the
            // export with an IOException.
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /** A name cut down to letters, digits, '-' and '_', so it stays a plain file in its folder. */
    public static String safeName(String name) {
        // Each run of other characters becomes one '_': "My House!" gives "My_House_" and "../x"
        // gives "_x"; so "a b" and "a!b" share the file a_b.
        String safe = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_-]+", "_");
        // An empty result or a lone '_', as from "!!!", falls back to untitled.
        return safe.isEmpty() || safe.equals("_") ? "untitled" : safe;
    }

    public static boolean saveProject(String name, VoxelVolume volume) {
        ProjectFile file = new ProjectFile();
        file.sizeX = volume.getSizeX();
        file.sizeY = volume.getSizeY();
        file.sizeZ = volume.getSizeZ();
        Map<BlockState, Integer> indices = new HashMap<>();
        for (VoxelVolume.VoxelEntry e : volume.getAllVoxels()) {
            // Equal states share one palette slot in first-seen order: stone, dirt, stone gives
            // palette [stone, dirt] and indices 0, 1, 0.
            int idx = indices.computeIfAbsent(e.state, s -> {
                file.palette.add(BlockStateParser.m_116769_(s));
                return file.palette.size() - 1;
            });
            file.voxels.add(new int[]{e.x, e.y, e.z, idx});
        }
        try {
            Files.createDirectories(getProjectsDir());
            // An existing file with the same safe name is overwritten.
            try (Writer w = Files.newBufferedWriter(getProjectsDir().resolve(safeName(name) + EXT), StandardCharsets.UTF_8)) {
                GSON.toJson(file, w);
            }
            return true;
        } catch (IOException e) {
            // Any write failure is reported as false.
            return false;
        }
    }

    /** The one autosave slot, overwritten each time. */
    public static void autoSave(VoxelVolume volume) {
        // The result of saveProject is dropped, so a failed autosave is silent.
        saveProject(AUTOSAVE_NAME, volume);
    }

    /** Saved project names, the most recently saved first. */
    public static List<String> listProjects() {
        List<String> names = new ArrayList<>();
        if (!Files.isDirectory(getProjectsDir())) return names;
        try (Stream<Path> files = Files.list(getProjectsDir())) {
            files.filter(p -> p.getFileName().toString().endsWith(EXT))
                    .sorted(Comparator.comparingLong((Path p) -> p.toFile().lastModified()).reversed())
                    .forEach(p -> {
                        String f = p.getFileName().toString();
                        names.add(f.substring(0, f.length() - EXT.length()));
                    });
        } catch (IOException ignored) {
        }
        return names;
    }

    /** Loads a project into the canvas (its size too); false, with the canvas untouched, if it is missing or broken. */
    public static boolean loadProject(String name, VoxelVolume volume) {
        Path path = getProjectsDir().resolve(safeName(name) + EXT);
        if (!Files.isRegularFile(path)) return false;
        ProjectFile file;
        List<BlockState> palette = new ArrayList<>();
        try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            file = GSON.fromJson(r, ProjectFile.class);
            // Gson yields null for an empty file; a size below 1 on any axis also rejects the
            // file.
            if (file == null || file.sizeX < 1 || file.sizeY < 1 || file.sizeZ < 1) return false;
            for (String s : file.palette) {
                BlockState state = BuildPlacementPacket.parseState(s);
                // One unknown state string rejects the whole project rather than loading it with
                // holes.
                if (state == null) return false;
                palette.add(state);
            }
            for (int[] v : file.voxels) {
                // Every row is checked before anything is written, which is what keeps the canvas
                // untouched on failure.
                if (v.length != 4 || v[3] < 0 || v[3] >= palette.size()) return false;
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            return false;
        }
        // Resize comes before clear and the fill, so the voxels go into a canvas of the saved
        // size.
        volume.resize(file.sizeX, file.sizeY, file.sizeZ);
        volume.clear();
        for (int[] v : file.voxels) volume.setBlock(v[0], v[1], v[2], palette.get(v[3]));
        return true;
    }

    public static boolean deleteProject(String name) {
        try {
            // False both when the file is missing and when deletion fails.
            return Files.deleteIfExists(getProjectsDir().resolve(safeName(name) + EXT));
        } catch (IOException e) {
            return false;
        }
    }

    /** Blocks needed to build the canvas, most used first; a double slab takes two slabs. */
    public static List<MaterialEntry> calculateBillOfMaterials(VoxelVolume volume) {
        Map<Block, Integer> counts = new LinkedHashMap<>();
        for (VoxelVolume.VoxelEntry e : volume.getAllVoxels()) {
            // A DOUBLE value of the f_61397_ property counts as two of its block; every other
            // state counts once.
            boolean doubleSlab = e.state.m_61138_(BlockStateProperties.f_61397_)
                    && e.state.m_61143_(BlockStateProperties.f_61397_) == SlabType.DOUBLE;
            counts.merge(e.state.m_60734_(), doubleSlab ? 2 : 1, Integer::sum);
        }
        List<MaterialEntry> list = new ArrayList<>();
        counts.forEach((b, c) -> list.add(new MaterialEntry(b, c)));
        // List.sort is stable, so blocks with equal counts keep the first-seen order of the
        // LinkedHashMap.
        list.sort(Comparator.comparingInt((MaterialEntry m) -> m.count).reversed());
        return list;
    }

    /** Bounds of the voxels: {minX, minY, minZ, maxX, maxY, maxZ}; the whole canvas when empty. */
    static int[] contentBounds(VoxelVolume volume) {
        List<VoxelVolume.VoxelEntry> all = volume.getAllVoxels();
        // An empty canvas yields the full canvas box, so its exports take the whole canvas size.
        if (all.isEmpty()) return new int[]{0, 0, 0, volume.getSizeX() - 1, volume.getSizeY() - 1, volume.getSizeZ() - 1};
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (VoxelVolume.VoxelEntry e : all) {
            b[0] = Math.min(b[0], e.x); b[1] = Math.min(b[1], e.y); b[2] = Math.min(b[2], e.z);
            b[3] = Math.max(b[3], e.x); b[4] = Math.max(b[4], e.y); b[5] = Math.max(b[5], e.z);
        }
        return b;
    }

    static File exportFile(String name, String ext) {
        return getExportsDir().resolve(safeName(name) + ext).toFile();
    }

    /** Writes the canvas, cut to its voxels, as a structure-block file; returns the file. */
    public static File exportToStructureNbt(String name, VoxelVolume volume) throws IOException {
        int[] b = contentBounds(volume);
        CompoundTag root = new CompoundTag();
        root.m_128365_("size", intList(b[3] - b[0] + 1, b[4] - b[1] + 1, b[5] - b[2] + 1));
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        Map<BlockState, Integer> indices = new HashMap<>();
        for (VoxelVolume.VoxelEntry e : volume.getAllVoxels()) {
            // Palette slots are assigned in first-seen order as in saveProject, here as
            // NbtUtils.m_129202_ tags.
            int idx = indices.computeIfAbsent(e.state, s -> {
                palette.add(NbtUtils.m_129202_(s));
                return palette.size() - 1;
            });
            CompoundTag block = new CompoundTag();
            // Positions are relative to the minimum corner: voxels at (5,2,7) and (6,2,9) give
            // size 2×1×3 and positions (0,0,0) and (1,0,2).
            block.m_128365_("pos", intList(e.x - b[0], e.y - b[1], e.z - b[2]));
            block.m_128405_("state", idx);
            // Only voxels are listed; cells without a voxel get no entry.
            blocks.add(block);
        }
        root.m_128365_("palette", palette);
        root.m_128365_("blocks", blocks);
        root.m_128365_("entities", new ListTag());
        root.m_128405_("DataVersion", DATA_VERSION);
        File file = exportFile(name, ".nbt");
        NbtIo.m_128944_(root, file);
        return file;
    }

    private static ListTag intList(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }
}
