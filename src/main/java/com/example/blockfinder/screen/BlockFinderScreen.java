/*
 * A full screen in three columns: block search results at the left, the palette being edited with
 * its name box and save button, and the saved palettes under it. Palettes persist as one JSON file
 * mapping names to lists of block ids; loadSavedPalettes and storePalettes convert between that
 * and block lists, and the loader is public so the studio's picker can read the same file. Results
 * are recomputed lazily: refreshResults runs on each render and click but rescans the registry
 * only when the trimmed, lowercased search text changes. The row hit tests in the click handler
 * repeat the y offsets render uses, so a layout change must be made in both.
 */
package com.example.blockfinder.screen;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.example.blockfinder.architect.ArchitectStudioScreen;
import com.example.blockfinder.architect.ArchitectTheme;
import com.example.blockfinder.architect.ui.ArchitectModal;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The palette studio: search the registered blocks, gather some into a named palette, save it
 * (the studio's palette picker offers the saved ones), load or delete a saved one, and go back.
 */
public class BlockFinderScreen extends Screen {
    private static final int ROW_H = 14;
    private static final Gson GSON = new Gson();

    private EditBox searchBox;
    private EditBox nameBox;
    private final List<Block> palette = new ArrayList<>();
    private List<Block> results = new ArrayList<>();
    private Map<String, List<Block>> saved = new LinkedHashMap<>();
    /**
     * null rather than a string, so the first refresh always scans, since any query, even an empty
     * one, differs from null.
     */
    private String lastSearch = null;
    private String statusMessage = "";
    private int statusColor = 0xFFFFFFFF;

    public BlockFinderScreen() {
        super(Component.m_237115_("architect.palette_studio.title"));
    }

    private static Path file() {
        // Resolved again on each call, to palettes.json inside a blockfinder folder.
        return Minecraft.m_91087_().f_91069_.toPath().resolve("blockfinder").resolve("palettes.json");
    }

    /** Saved palettes by name, in the order saved; blocks no longer registered are left out. */
    public static Map<String, List<Block>> loadSavedPalettes() {
        Map<String, List<Block>> out = new LinkedHashMap<>();
        // No file means no saved palettes, an empty map.
        if (!Files.isRegularFile(file())) return out;
        try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
            // Asking for a LinkedHashMap makes Gson keep the names in file order.
            Map<String, List<String>> raw = GSON.fromJson(r, new TypeToken<LinkedHashMap<String, List<String>>>() {}.getType());
            // Gson gives null for an empty file, which counts as no palettes.
            if (raw == null) return out;
            raw.forEach((name, ids) -> {
                List<Block> blocks = new ArrayList<>();
                for (String id : ids) {
                    ResourceLocation rl = ResourceLocation.m_135820_(id);
                    // Ids that fail to parse or are no longer registered are dropped; a palette
                    // losing all of them stays, with zero blocks.
                    if (rl != null) BuiltInRegistries.f_256975_.m_6612_(rl).ifPresent(blocks::add);
                }
                out.put(name, blocks);
            });
        } catch (IOException | JsonParseException e) {
            return out;
        }
        return out;
    }

    private static boolean storePalettes(Map<String, List<Block>> palettes) {
        Map<String, List<String>> raw = new LinkedHashMap<>();
        palettes.forEach((name, blocks) -> {
            List<String> ids = new ArrayList<>();
            // Each block is written as its registry id text, the form the loader parses back.
            for (Block b : blocks) ids.add(String.valueOf(BuiltInRegistries.f_256975_.m_7981_(b)));
            raw.put(name, ids);
        });
        try {
            // The folder is created first, the whole file is rewritten on each store, and any I/O
            // failure is reported as false.
            Files.createDirectories(file().getParent());
            try (Writer w = Files.newBufferedWriter(file(), StandardCharsets.UTF_8)) {
                GSON.toJson(raw, w);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void m_7856_() {
        // init runs again on a new screen size; typed search and name text carry into the new
        // boxes.
        String prevSearch = searchBox != null ? searchBox.m_94155_() : "";
        String prevName = nameBox != null ? nameBox.m_94155_() : "";
        searchBox = this.m_142416_(new EditBox(f_96547_, 10, 30, 180, 16, Component.m_237115_("architect.palette_studio.search")));
        searchBox.m_94144_(prevSearch);
        this.m_7522_(searchBox);
        nameBox = this.m_142416_(new EditBox(f_96547_, 210, 30, 150, 16, Component.m_237115_("architect.palette_studio.name")));
        nameBox.m_94199_(32);
        nameBox.m_94144_(prevName);
        saved = loadSavedPalettes();
        // Reset so the next render rescans the registry with the restored search.
        lastSearch = null;
    }

    /** The registered blocks whose id or name holds the search text. */
    private void refreshResults() {
        String q = searchBox.m_94155_().trim().toLowerCase(Locale.ROOT);
        // An unchanged query keeps the previous results; typing "stone " after "stone" trims to
        // the same text and does not rescan.
        if (q.equals(lastSearch)) return;
        lastSearch = q;
        results = new ArrayList<>();
        for (Block b : BuiltInRegistries.f_256975_) {
            // The block compared here is never listed.
            if (b == Blocks.f_50016_) continue;
            String id = String.valueOf(BuiltInRegistries.f_256975_.m_7981_(b));
            // Matches the query against the id or the lowercased display name; an empty query
            // lists every block but the one skipped above.
            if (q.isEmpty() || id.contains(q) || b.m_49954_().getString().toLowerCase(Locale.ROOT).contains(q)) results.add(b);
        }
    }

    /**
     * Rows that fit from y = 52 down: a height of 240 gives (240 - 60) / 14 = 12.
     */
    private int resultRows() { return (f_96544_ - 60) / ROW_H; }
    /**
     * Half the remaining height, at least one row: 240 gives (240 - 110) / 2 / 14 = 4, so savedY
     * is 56 + 56 + 24 = 136.
     */
    private int paletteRows() { return Math.max(1, (f_96544_ - 110) / 2 / ROW_H); }
    private int savedY() { return 56 + paletteRows() * ROW_H + 24; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Refreshed before drawing so the count and rows match the current search.
        refreshResults();
        g.m_280509_(0, 0, f_96543_, f_96544_, ArchitectTheme.BG_VIEWPORT);
        g.m_280056_(f_96547_, I18n.m_118938_("architect.palette_studio.title"), 10, 8, ArchitectTheme.TEXT_ACTIVE, false);
        ArchitectModal.renderButton(g, f_96543_ - 90, 6, 80, 16, "⬅ " + I18n.m_118938_("architect.palette_studio.back"), mouseX, mouseY, f_96547_, 0xFF1E293B);
        g.m_280056_(f_96547_, I18n.m_118938_("architect.palette_studio.results", results.size()), 10, 20, ArchitectTheme.TEXT_MUTED, false);
        for (int i = 0; i < resultRows() && i < results.size(); i++) {
            Block b = results.get(i);
            int ry = 52 + i * ROW_H;
            // A result already in the palette is marked so that clicking it removes it.
            boolean in = palette.contains(b);
            g.m_280056_(f_96547_, (in ? "✔ " : "+ ") + b.m_49954_().getString(), 12, ry, in ? 0xFF52DE97 : ArchitectTheme.TEXT_PRIMARY, false);
        }
        g.m_280056_(f_96547_, I18n.m_118938_("architect.palette_studio.palette", palette.size()), 210, 20, ArchitectTheme.TEXT_MUTED, false);
        ArchitectModal.renderButton(g, 366, 30, 60, 16, "💾 " + I18n.m_118938_("architect.palette_studio.save"), mouseX, mouseY, f_96547_, 0xFF0077B6);
        for (int i = 0; i < paletteRows() && i < palette.size(); i++) {
            g.m_280056_(f_96547_, "✕ " + palette.get(i).m_49954_().getString(), 212, 56 + i * ROW_H, ArchitectTheme.TEXT_PRIMARY, false);
        }
        g.m_280056_(f_96547_, I18n.m_118938_("architect.palette_studio.saved"), 210, savedY() - 14, ArchitectTheme.TEXT_MUTED, false);
        int i = 0;
        for (Map.Entry<String, List<Block>> p : saved.entrySet()) {
            // One row per saved palette in map order, the same order the click handler uses to
            // turn a row into a name.
            int ry = savedY() + i++ * ROW_H;
            g.m_280056_(f_96547_, p.getKey() + " (" + p.getValue().size() + ")", 212, ry, ArchitectTheme.TEXT_ACTIVE, false);
            g.m_280056_(f_96547_, "🗑", 400, ry, ArchitectTheme.DANGER, false);
        }
        if (!statusMessage.isEmpty()) g.m_280056_(f_96547_, statusMessage, 10, f_96544_ - 12, statusColor, false);
        // Widgets are drawn last, on top of the text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The edit boxes get the click first; a click they consume goes no further.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        refreshResults();
        if (ArchitectModal.inside(mouseX, mouseY, f_96543_ - 90, 6, 80, 16)) {
            // The back button replaces this screen with a new studio screen, so the working
            // palette is not kept unless saved.
            f_96541_.m_91152_(new ArchitectStudioScreen());
            return true;
        }
        if (ArchitectModal.inside(mouseX, mouseY, 366, 30, 60, 16)) {
            save();
            return true;
        }
        // Result rows start at y = 52: a click at y = 80 gives floor(28 / 14) = 2, the third
        // result.
        int row = (int) Math.floor((mouseY - 52) / ROW_H);
        if (mouseX < 200 && row >= 0 && row < resultRows() && row < results.size()) {
            Block b = results.get(row);
            // Toggles membership: remove returns false when the block is absent, and then it is
            // added, so this path never adds a duplicate.
            if (!palette.remove(b)) palette.add(b);
            return true;
        }
        row = (int) Math.floor((mouseY - 56) / ROW_H);
        // The mouseY limit stops palette clicks at the saved header, so they never remove by a row
        // that belongs to the saved list.
        if (mouseX >= 210 && mouseY < savedY() - 14 && row >= 0 && row < paletteRows() && row < palette.size()) {
            palette.remove(row);
            return true;
        }
        row = (int) Math.floor((mouseY - savedY()) / ROW_H);
        if (mouseX >= 210 && row >= 0 && row < saved.size()) {
            // Keys are copied to a list to index by row, in the same order render draws them.
            String name = new ArrayList<>(saved.keySet()).get(row);
            // Clicks at x ≥ 400 hit the trash column; the delete is written to the file at once
            // and storePalettes' result is ignored.
            if (mouseX >= 400) {
                saved.remove(name);
                storePalettes(saved);
                status(I18n.m_118938_("architect.palette_studio.deleted", name), ArchitectTheme.WARNING);
            } else {
                // Loading replaces the working palette and fills the name, so saving again
                // overwrites that same entry.
                palette.clear();
                palette.addAll(saved.get(name));
                nameBox.m_94144_(name);
            }
            return true;
        }
        return false;
    }

    private void save() {
        String name = nameBox.m_94155_().trim();
        if (name.isEmpty()) {
            status(I18n.m_118938_("architect.palette_studio.err_name"), 0xFFFF4444);
        } else if (palette.isEmpty()) {
            status(I18n.m_118938_("architect.palette_studio.err_empty"), 0xFFFF4444);
        } else {
            // The palette is copied so later edits don't change the saved entry; put on an
            // existing name keeps its place in the LinkedHashMap order.
            saved.put(name, new ArrayList<>(palette));
            // The in-memory map keeps the new entry even when writing the file fails.
            if (storePalettes(saved)) status(I18n.m_118938_("architect.palette_studio.saved_msg", name), 0xFF52DE97);
            else status(I18n.m_118938_("architect.palette_studio.err_save"), 0xFFFF4444);
        }
    }

    private void status(String message, int color) {
        statusMessage = message;
        statusColor = color;
    }
}
