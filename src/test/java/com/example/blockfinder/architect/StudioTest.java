package com.example.blockfinder.architect;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.example.blockfinder.Game;
import com.example.blockfinder.architect.hologram.HologramManager;
import com.example.blockfinder.architect.hologram.WorldImportManager;
import com.example.blockfinder.architect.storage.ArchitectProjectManager;
import com.example.blockfinder.screen.BlockFinderScreen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.NbtIo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The studio's jobs, driven as the game drives it: the studio key, clicks, keys, scrolls and ticks. */
class StudioTest {
    @TempDir
    Path dir;
    private Game game;

    @BeforeEach
    void openStudio() {
        game = new Game(dir);
        HologramManager.clearAllProjects();
        WorldImportManager.reset();
        game.run("player 0 0 0 north creative", "look 0 -1 0 up", "key 66");
        // The canvas outlives the screen, as it does in the game: start each job from an empty 16³ one.
        if (voxels() > 0) game.run("click 153 12", "key 257");
        while (!game.frame().contains("16³")) game.run("click 497 12");
    }

    @AfterEach
    void releaseModifiers() {
        Screen.shiftHeld = Screen.controlHeld = Screen.altHeld = false;
    }

    private int voxels() {
        Matcher m = Pattern.compile("(\\d+) voxels").matcher(game.frame());
        assertTrue(m.find(), "the status bar shows the voxel count");
        return Integer.parseInt(m.group(1));
    }

    /** Two pencil voxels on the floor of the 16³ canvas, at (15, 0, 15) and (15, 0, 12). */
    private void placeTwo() { game.run("click 320 200", "click 330 195"); }

    @Test
    void theStudioKeyOpensTheStudioAndAClickPlaces() {
        assertInstanceOf(ArchitectStudioScreen.class, game.mc.f_91080_);
        game.run("click 320 200");
        assertEquals(1, voxels());
        assertTrue(game.frame().contains("Voxel 15, 0, 15"), "the cursor is now on the placed voxel");
    }

    @Test
    void toolbarTogglesShowTheirState() {
        game.run("click 466 12");
        assertTrue(game.frame().contains("Grid off"));
        game.run("click 483 12");
        assertTrue(game.frame().contains("Wireframe on"));
        game.run("click 521 12");
        assertTrue(game.frame().contains("Y:1"));
        game.run("click 545 12");
        assertTrue(game.frame().contains("Slice: Y <= 1"));
        game.run("click 577 12");
        assertTrue(game.frame().contains("Sound muted"));
        game.run("click 577 12", "click 622 12");
        String zen = game.frame();
        assertTrue(zen.contains("Show UI") && !zen.contains("Pencil"), "zen mode hides the toolbars");
        game.run("key 72");
        assertTrue(game.frame().contains("Pencil"));
    }

    @Test
    void canvasSizeCyclesAndAsksBeforeLosingVoxels() {
        game.run("click 497 12", "click 497 12");
        assertTrue(game.frame().contains("32³"));
        game.run("click 320 180");
        assertEquals(1, voxels());
        game.run("click 497 12");
        assertTrue(game.frame().contains("1 voxels lie outside the new size"));
        game.run("key 256");
        assertTrue(game.frame().contains("32³"), "Escape keeps the size");
        game.run("click 497 12", "key 257");
        assertEquals(0, voxels());
        assertTrue(game.frame().contains("16³"));
    }

    @Test
    void altLeftDragOrbitsTheCameraAndPlacesNothing() {
        game.run("move 320 190");
        assertTrue(game.frame().contains("Ground X 12 Z 12"));
        game.run("alt on", "drag 320 200 330 200", "alt off", "move 320 190");
        assertTrue(game.frame().contains("Ground X 12 Z 13"), "the same pixel now hits another ground cell");
        assertEquals(0, voxels());
    }

    @Test
    void undoAndRedoByButtonsAndKeys() {
        placeTwo();
        game.run("click 119 12");
        assertEquals(1, voxels());
        assertTrue(game.frame().contains("Undone: Pencil Place"));
        game.run("click 136 12");
        assertEquals(2, voxels());
        game.run("ctrl on", "key 90");
        assertEquals(1, voxels());
        game.run("key 89");
        assertEquals(2, voxels());
        game.run("key 90", "shift on", "key 90");
        assertEquals(2, voxels(), "Ctrl+Shift+Z redoes");
    }

    @Test
    void clearAsksFirstAndUndoesInOneStep() {
        placeTwo();
        game.run("click 153 12");
        assertTrue(game.frame().contains("Remove all 2 voxels?"));
        assertTrue(game.frame().contains("\nthem back."), "the whole message shows, wrapped");
        game.run("click 5 5");
        assertEquals(2, voxels(), "a click outside cancels");
        game.run("click 153 12", "key 257");
        assertEquals(0, voxels());
        game.run("ctrl on", "key 90");
        assertEquals(2, voxels());
    }

    @Test
    void toolHotkeysAndFlyouts() {
        game.run("key 88");
        assertTrue(game.frame().contains("✕ Eraser"));
        game.run("key 66", "click 14 216");
        String menu = game.frame();
        assertTrue(menu.contains("Brush Scope") && menu.contains("▶ 🖌 Single"), "the active option is marked");
        game.run("click 60 244");
        String after = game.frame();
        assertFalse(after.contains("Brush Scope"), "choosing closes the menu");
        assertTrue(after.contains("▤ Surface"));
    }

    @Test
    void theViewCubeSnapsTheCamera() {
        game.run("move 320 200");
        String before = game.frame();
        game.run("click 618 32");
        for (int i = 0; i < 30; i++) game.frame();
        assertTrue(game.frame().contains("🧭 Top"));
        game.run("move 320 200");
        assertNotEquals(before, game.frame(), "a view from the top hits another ground cell");
    }

    @Test
    void projectsModalSavesRefusesAnEmptyNameLoadsAndDeletes() {
        placeTwo();
        game.run("click 62 12", "key 257");
        assertTrue(game.frame().contains("Type a name first"));
        game.run("type house", "key 257");
        assertTrue(game.frame().contains("Saved house"));
        game.run("key 256", "click 153 12", "key 257");
        assertEquals(0, voxels());
        game.run("click 62 12", "click 395 126");
        assertEquals(2, voxels(), "loading fills the canvas and closes the modal");
        game.run("click 62 12", "click 440 126");
        assertTrue(game.frame().contains("Delete house for good?"));
        game.run("key 257");
        assertTrue(game.frame().contains("No saved projects"));
    }

    @Test
    void aPaletteMadeInThePaletteStudioLandsInADockSlot() {
        game.run("click 604 12");
        assertInstanceOf(BlockFinderScreen.class, game.mc.f_91080_);
        game.run("type brick", "click 20 55", "click 20 69", "click 220 38", "type Bricky", "click 380 38");
        assertTrue(game.frame().contains("Saved palette Bricky"));
        game.run("click 600 14");
        assertInstanceOf(ArchitectStudioScreen.class, game.mc.f_91080_);
        game.run("click 222 332");
        assertTrue(game.frame().contains("Palette for slot 2"));
        game.run("click 250 116");
        assertTrue(game.frame().contains("▲ 2"), "the slot holds the palette's two blocks");
        game.run("click 320 200");
        assertEquals("stone_bricks", lastPlacedBlock());
    }

    /** Exports the canvas as a structure file and reads back the one block's name. */
    private String lastPlacedBlock() {
        game.run("click 96 12", "click 340 82", "click 200 176", "key 256");
        try {
            var root = NbtIo.m_128937_(ArchitectProjectManager.getExportsDir().resolve("architect_build.nbt").toFile());
            return root.m_128437_("palette", 10).m_128728_(0).m_128461_("Name").replace("minecraft:", "");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    void paletteDockDrawerSearchWeightAndEyedropper() {
        game.run("click 604 12", "type stone", "click 20 55", "click 20 69", "click 220 38", "type Greys", "click 380 38",
                "click 600 14", "click 202 332", "click 250 116", "key 258");
        assertTrue(game.frame().contains("Greys (2)"), "Tab opens the drawer on the active slot");
        game.run("key 258", "shift on", "scroll 343 330 1", "shift off");
        assertTrue(game.frame().contains("2x"), "Shift+scroll on a block raises its weight");
        game.run("shift on", "scroll 343 330 -1", "shift off", "key 258");
        game.run("type cobb");
        assertTrue(game.frame().contains("cobb_"));
        game.run("key 258", "click 320 200");
        assertEquals(1, voxels());
        game.run("click 320 200 2");
        assertTrue(game.frame().contains("💧 Stone"), "a middle click samples the voxel");
    }

    @Test
    void exportModalWritesFilesListsMaterialsProjectsAndBuilds() throws Exception {
        placeTwo();
        game.run("click 96 12", "click 340 82", "click 200 176", "click 420 176", "click 300 200");
        assertTrue(Files.exists(ArchitectProjectManager.getExportsDir().resolve("architect_build.nbt")));
        assertTrue(Files.exists(ArchitectProjectManager.getExportsDir().resolve("architect_build.schem")));
        game.run("click 420 82");
        assertTrue(game.frame().contains("1 kinds of block · 2 blocks in all"));

        game.run("click 160 82", "click 300 285", "tick 1");
        assertNull(game.mc.f_91080_, "launching the projection returns to the game");
        assertTrue(game.frame().contains("0/2 (0.0%)"), "the projection's HUD card");
        game.run("key 257", "key 66", "click 96 12", "click 260 82", "click 390 275");
        assertEquals("minecraft:stone", game.block(15, 0, 15));
        assertEquals("minecraft:stone", game.block(15, 0, 12));
        game.run("key 256", "tick 20");
        assertTrue(game.frame().contains("Build complete"), "the direct build completes the projection");
    }

    @Test
    void aLivePreviewReturnsToTheGameAndEnterBuildsIt() {
        placeTwo();
        game.run("click 96 12", "click 260 82", "click 230 275");
        assertNull(game.mc.f_91080_);
        game.run("key 257", "tick 1");
        assertEquals("minecraft:stone", game.block(15, 0, 15));
        assertEquals("minecraft:stone", game.block(15, 0, 12));
    }

    @Test
    void importModalCapturesSavesAndStartsTheLiveMode() {
        game.run("setblock 3 0 3 minecraft:stone", "setblock 3 1 3 minecraft:oak_log[axis=x]", "look 3 0 3 up");
        game.run("click 79 12", "click 373 240");
        assertTrue(ArchitectProjectManager.listProjects().get(0).startsWith("world_capture_"));
        game.run("click 205 240");
        assertEquals(2, voxels());
        game.run("click 79 12", "click 248 217");
        assertNull(game.mc.f_91080_);
        assertTrue(WorldImportManager.isActive());
        assertTrue(game.frame().contains("Capture Region"));
    }
}
