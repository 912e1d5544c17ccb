package com.example.blockfinder.architect.hologram;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;

import com.example.blockfinder.Game;
import com.example.blockfinder.architect.ArchitectStudioScreen;
import com.example.blockfinder.architect.EditorScene;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.network.ModNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Holograms, their progress and target, transform and preview keys, the build packet, live import. */
class HologramTest {
    @TempDir
    Path dir;
    private Game game;
    private final BlockState stairsEast = EditorScene.state("oak_stairs").m_61124_(BlockStateProperties.f_61374_, Direction.EAST);
    private final BlockState stone = EditorScene.state("stone");

    @BeforeEach
    void start() {
        game = new Game(dir);
        HologramManager.clearAllProjects();
        WorldImportManager.reset();
        game.mc.f_91074_.facing = Direction.NORTH;
    }

    private void set(int x, int y, int z, BlockState s) { game.mc.serverLevel.m_7731_(new BlockPos(x, y, z), s, 3); }

    private VoxelVolume canvas() {
        VoxelVolume v = new VoxelVolume(4, 2, 3);
        v.setBlock(0, 0, 0, stairsEast);
        v.setBlock(3, 0, 0, stone);
        v.setBlock(3, 1, 2, stone);
        return v;
    }

    private void ticks(int n) { game.run("tick " + n); }

    @Test
    void aCaptureTurnedOneWayProjectsBackTurnedTheOtherWay() {
        BlockPos anchor = new BlockPos(10, 0, 10);
        set(10, 0, 10, stairsEast);
        set(12, 0, 10, stone);
        set(10, 1, 13, stone);
        VoxelVolume v = new VoxelVolume(1, 1, 1);
        assertEquals(3, WorldImportManager.captureIntoVolume(game.mc.f_91073_, anchor, 3, 2, 4, 90, true, true, v, new HistoryManager()));
        assertArrayEquals(new int[]{4, 2, 3}, new int[]{v.getSizeX(), v.getSizeY(), v.getSizeZ()}, "a quarter turn swaps X and Z");
        assertEquals(Direction.SOUTH, v.getBlock(3, 0, 0).m_61143_(BlockStateProperties.f_61374_), "the stairs turned with the cell");

        HologramManager.addOrStartProject("back", anchor, v, HologramManager.DisplayMode.TRANSLUCENT, 270);
        ticks(1);
        HologramManager.HologramProject p = HologramManager.getFocusedProject();
        assertEquals(3, p.getCompletedCount(), "every ghost finds its original block");
        assertEquals(100f, p.getProgressPercentage());
        assertTrue(p.isCelebrationActive(game.mc.f_91073_.m_46467_()));
    }

    @Test
    void progressCountsDoneAndWrongBlocksUntilComplete() {
        HologramManager.addOrStartProject("house", new BlockPos(0, 0, 0), canvas(), HologramManager.DisplayMode.OPAQUE, 0);
        HologramManager.HologramProject p = HologramManager.getFocusedProject();
        set(0, 0, 0, stairsEast);
        set(3, 0, 0, EditorScene.state("cobblestone"));
        ticks(1);
        assertEquals(1, p.getCompletedCount());
        assertEquals(1, p.getWrongCount());
        assertTrue(p.isVoxelCompleted(0, 0, 0));
        assertEquals(Set.of(new BlockPos(3, 0, 0)), HologramManager.getAllWrongVoxelPositions());
        set(3, 0, 0, stone);
        set(3, 1, 2, stone);
        ticks(3);
        assertEquals(1, p.getCompletedCount(), "progress is rechecked only every few ticks");
        ticks(10);
        assertEquals(100f, p.getProgressPercentage());
        long done = game.mc.f_91073_.m_46467_();
        assertTrue(p.isCelebrationActive(done));
        assertFalse(p.isCelebrationActive(done + 200));
    }

    @Test
    void transformKeysMoveTurnAndPlaceTheFocusedProjection() {
        game.mc.f_91074_.facing = Direction.EAST;
        HologramManager.addOrStartProject("p", new BlockPos(0, 0, 0), canvas(), HologramManager.DisplayMode.TRANSLUCENT, 0);
        HologramManager.setTransformMode(true);
        game.run("key 265", "key 262", "key 266", "key 82");
        HologramManager.HologramProject p = HologramManager.getFocusedProject();
        assertEquals(new BlockPos(1, 1, 1), p.getAnchorPos(), "forward is east, right is south, then up");
        assertEquals(90, p.getRotationDeg());
        game.run("key 257");
        assertFalse(HologramManager.isTransformMode());
        game.run("key 265");
        assertEquals(new BlockPos(1, 1, 1), p.getAnchorPos(), "placed, the keys no longer move it");
    }

    @Test
    void hologramKeysShowHideAndCycle() {
        HologramManager.addOrStartProject("a", new BlockPos(0, 0, 0), canvas(), HologramManager.DisplayMode.TRANSLUCENT, 0);
        game.run("key 74");
        assertEquals(HologramManager.DisplayMode.OPAQUE, HologramManager.getFocusedProject().getDisplayMode(), "one hologram: the mode switches");
        game.run("key 72");
        assertFalse(HologramManager.getFocusedProject().isVisible());
        HologramManager.addOrStartProject("b", new BlockPos(9, 0, 0), canvas(), HologramManager.DisplayMode.TRANSLUCENT, 0);
        game.run("key 74");
        assertEquals("a", HologramManager.getFocusedProject().getName(), "several: the next one is focused");
    }

    @Test
    void previewBuildSendsTheTurnedBlocksToTheServer() {
        ModNetwork.register();
        HologramManager.startPreviewBuild(new BlockPos(5, 0, 5), canvas(), 90);
        game.run("key 264", "key 257");
        assertFalse(HologramManager.isBuildPending());
        // Turned 90° clockwise: canvas (x, z) lands at (sizeZ - 1 - z, x), then one step south.
        assertEquals("minecraft:oak_stairs[facing=south,half=bottom,shape=straight]", game.block(7, 0, 6));
        assertEquals("minecraft:stone", game.block(7, 0, 9));
        assertEquals("minecraft:stone", game.block(5, 1, 9));
    }

    @Test
    void aVanillaServerHasNoChannelAndGetsNoBuild() {
        ModNetwork.register();
        assertTrue(ModNetwork.isServerModded());
        game.run("server vanilla");
        assertFalse(ModNetwork.isServerModded());
        HologramManager.startPreviewBuild(new BlockPos(5, 0, 5), canvas(), 0);
        game.run("key 257");
        assertEquals("minecraft:air", game.block(5, 0, 5));
    }

    @Test
    void escapeCancelsAPreview() {
        HologramManager.startPreviewBuild(new BlockPos(0, 0, 0), canvas(), 0);
        game.run("key 256");
        assertFalse(HologramManager.isBuildPending());
    }

    /** A projection whose stone ghost at (3, 0, 0) the crosshair targets. */
    private void targetStoneGhost() {
        HologramManager.addOrStartProject("p", new BlockPos(0, 0, 0), canvas(), HologramManager.DisplayMode.TRANSLUCENT, 0);
        game.mc.f_91077_ = new BlockHitResult(new BlockPos(3, -1, 0), Direction.UP, false);
        ticks(1);
        assertEquals(new BlockPos(3, 0, 0), HologramManager.getTargetedGhostBlock().worldPos);
    }

    @Test
    void survivalPickBringsTheGhostsBlockFromTheMainInventoryIntoTheHotbar() {
        targetStoneGhost();
        game.run("player 0 0 0 north survival");
        for (int i = 0; i < 9; i++) game.run("give minecraft:cobblestone 5");
        game.run("give minecraft:stone 3", "click 10 10 2");
        assertSame(stone.m_60734_(), held(game.mc.f_91074_.m_150109_()));
        assertEquals(3, HologramManager.countBlockInInventory(game.mc.f_91074_, stone.m_60734_()));
    }

    @Test
    void creativePickPutsTheGhostsBlockInTheMainHandAndTellsTheServer() {
        targetStoneGhost();
        game.run("player 0 0 0 north creative", "give minecraft:dirt 1");
        game.mc.f_91074_.m_150109_().f_35977_ = 2;
        game.run("click 10 10 2");
        assertSame(stone.m_60734_(), held(game.mc.f_91074_.m_150109_()));
        assertSame(stone.m_60734_(), ((BlockItem) game.mc.serverPlayer.m_150109_().f_35974_.get(2).m_41720_()).m_40614_(), "the server was told of slot 36 + 2");
    }

    private static Block held(Inventory inv) { return ((BlockItem) inv.m_36056_().m_41720_()).m_40614_(); }

    @Test
    void liveImportKeysMoveResizeTurnThenEnterCaptures() {
        set(2, 0, 2, stone);
        VoxelVolume canvas = new VoxelVolume(16, 16, 16);
        WorldImportManager.startAdjustMode(new BlockPos(0, 0, 0), 4, 4, 4, 0, true, true, canvas, new HistoryManager());
        game.run("key 264", "shift on", "key 262", "shift off", "key 82", "tick 1");
        assertEquals(new BlockPos(0, 0, 1), WorldImportManager.getAnchorPos(), "back from north is south");
        assertEquals(5, WorldImportManager.getSizeX());
        assertEquals(90, WorldImportManager.getRotationDeg());
        assertEquals(1, WorldImportManager.getCachedNonAirCount());
        game.run("key 257");
        assertFalse(WorldImportManager.isActive());
        assertInstanceOf(ArchitectStudioScreen.class, game.mc.f_91080_);
        assertEquals(1, canvas.getVoxelCount());
        assertArrayEquals(new int[]{4, 4, 5}, new int[]{canvas.getSizeX(), canvas.getSizeY(), canvas.getSizeZ()});

        WorldImportManager.startAdjustMode(new BlockPos(0, 0, 0), 4, 4, 4, 0, true, true, canvas, new HistoryManager());
        game.run("key 256");
        assertFalse(WorldImportManager.isActive());
        assertNull(game.mc.f_91080_);
        assertEquals(4, canvas.getSizeX(), "cancel leaves the canvas alone");
    }
}
