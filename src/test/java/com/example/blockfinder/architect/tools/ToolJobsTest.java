/*
 * Runs every drawing tool once through ToolManager as the studio drives it, on a fresh 16-wide
 * EditorScene. Multi-stage tools are set up with clicks and scene.hover calls outside the job
 * helper, and only the final click runs inside it. This is because job demands that the action
 * change the canvas, and that one undo and one redo move exactly between its before and after
 * snapshots. Hits are floor, voxel-with-face or miss results, and a miss is the click that
 * confirms a stage at the hovered point.
 */
package com.example.blockfinder.architect.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.function.Consumer;

import com.example.blockfinder.architect.EditorScene;
import com.example.blockfinder.architect.engine.VoxelHitResult;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Each drawing tool once, through the tool manager as the studio drives it, undone and redone as one step. */
class ToolJobsTest {
    private static final BlockState STONE = EditorScene.state("stone");
    private static final BlockState BRICKS = EditorScene.state("stone_bricks");
    private static final BlockState COBBLE = EditorScene.state("cobblestone");
    private final EditorScene scene = new EditorScene(16);

    /** Runs one job and checks it changed the canvas, and that undo and redo each take one step. */
    private void job(Consumer<EditorScene> action, Runnable check) {
        // The canvas is compared as snapshot strings, so the check applies to the whole volume and
        // not just one cell.
        String before = scene.snapshot();
        action.accept(scene);
        String after = scene.snapshot();
        assertNotEquals(before, after, "the job changed nothing");
        check.run();
        // Exactly one undo must restore the before state and one redo the after state, so a job
        // that pushes two actions or none fails here.
        assertTrue(scene.history.undo(scene.volume));
        assertEquals(before, scene.snapshot());
        assertTrue(scene.history.redo(scene.volume));
        assertEquals(after, scene.snapshot());
        check.run();
    }

    @Test
    void pencilPlacesOnTheFloorAndAgainstAFace() {
        scene.tools.setActiveTool(VoxelTool.PENCIL);
        job(s -> assertTrue(s.click(VoxelHitResult.floor(3, 0, 4), STONE, List.of(STONE))),
                () -> assertSame(STONE, scene.volume.getBlock(3, 0, 4)));
        // A hit on the EAST face of (3,0,4) places one step along +X, at (4,0,4).
        job(s -> assertTrue(s.click(VoxelHitResult.voxel(3, 0, 4, Direction.EAST), BRICKS, List.of(BRICKS))),
                () -> assertSame(BRICKS, scene.volume.getBlock(4, 0, 4)));
    }

    @Test
    void lineJoinsItsTwoClicks() {
        scene.tools.setActiveTool(VoxelTool.LINE);
        assertTrue(scene.click(VoxelHitResult.floor(1, 0, 1), STONE, List.of(STONE)));
        assertEquals(0, scene.volume.getVoxelCount(), "the first click only anchors");
        // The second click fills x 1..6 inclusive, 6 voxels, as one step.
        job(s -> s.click(VoxelHitResult.floor(6, 0, 1), STONE, List.of(STONE)), () -> {
            assertEquals(6, scene.volume.getVoxelCount());
            for (int x = 1; x <= 6; x++) assertSame(STONE, scene.volume.getBlock(x, 0, 1));
        });
    }

    @Test
    void boxFillTakesAnchorFootprintAndHeight() {
        scene.tools.setActiveTool(VoxelTool.BOX_FILL);
        assertTrue(scene.click(VoxelHitResult.floor(1, 0, 1), STONE, List.of(STONE)));
        // Hovering at (3.5, 0, 2.5) stretches the footprint to cell (3,2).
        scene.hover(3.5f, 0f, 2.5f);
        assertArrayEquals(new int[]{1, 0, 1, 3, 0, 2}, scene.tools.getActiveBoxBounds(scene.volume));
        // A miss click fixes the footprint and moves the stage on to height.
        assertTrue(scene.click(VoxelHitResult.miss(), STONE, List.of(STONE)));
        assertEquals(ToolManager.BoxStage.EXTRUDE_HEIGHT, scene.tools.getBoxStage());
        scene.hover(3.5f, 2.5f, 2.5f);
        // A hover at y 2.5 sets the top to layer 2.
        assertArrayEquals(new int[]{1, 0, 1, 3, 2, 2}, scene.tools.getActiveBoxBounds(scene.volume));
        job(s -> s.click(VoxelHitResult.miss(), STONE, List.of(STONE)), () -> {
            // x 1..3, y 0..2, z 1..2 gives 3 × 3 × 2 = 18.
            assertEquals(3 * 3 * 2, scene.volume.getVoxelCount());
            assertSame(STONE, scene.volume.getBlock(2, 1, 2));
        });
        // Finishing returns the tool to IDLE, ready for the next box.
        assertEquals(ToolManager.BoxStage.IDLE, scene.tools.getBoxStage());
    }

    /**
     * Shared by the three roof shapes: footprint (2,2) to (8,8) on the floor and height 3. It then
     * checks that every voxel stays in that box, that some are stairs and that some reach y 3.
     */
    private void roof(PrimitiveGenerator.PrimitiveType type) {
        scene.tools.setActiveTool(VoxelTool.PRIMITIVE);
        scene.tools.setPrimitiveType(type);
        scene.click(VoxelHitResult.floor(2, 0, 2), STONE, List.of(STONE));
        scene.hover(8.5f, 0f, 8.5f);
        scene.click(VoxelHitResult.miss(), STONE, List.of(STONE));
        scene.hover(8.5f, 3.5f, 8.5f);
        job(s -> s.click(VoxelHitResult.miss(), STONE, List.of(STONE)), () -> {
            boolean stairs = false, top = false;
            for (var e : scene.volume.getAllVoxels()) {
                assertTrue(e.x >= 2 && e.x <= 8 && e.z >= 2 && e.z <= 8 && e.y <= 3, "inside the box");
                stairs |= e.state.m_60734_() instanceof StairBlock;
                top |= e.y == 3;
            }
            assertTrue(stairs, "the slopes are stone stairs");
            assertTrue(top, "the roof reaches the height picked");
        });
    }

    @Test
    void gableRoof() { roof(PrimitiveGenerator.PrimitiveType.GABLE_ROOF); }

    @Test
    void pyramidRoof() { roof(PrimitiveGenerator.PrimitiveType.PYRAMID_HIP); }

    @Test
    void spireRoof() { roof(PrimitiveGenerator.PrimitiveType.SPIRE_CONE); }

    @Test
    void pushPullExtendsAndCarvesTheFaceCluster() {
        scene.fill(2, 0, 2, 4, 0, 4, STONE);
        scene.tools.setActiveTool(VoxelTool.EXTRUDE);
        // A click on the top face of the 3×3 plate picks the face cluster; the next miss click
        // applies the height.
        assertTrue(scene.click(VoxelHitResult.voxel(3, 0, 3, Direction.UP), STONE, List.of(STONE)));
        scene.tools.adjustHeight(1);
        job(s -> s.click(VoxelHitResult.miss(), STONE, List.of(STONE)), () -> {
            // 27 = 9 + 2 × 9, so two new layers sit on the plate, reaching y 2 at the corner
            // (4,2,4).
            assertEquals(27, scene.volume.getVoxelCount());
            assertSame(STONE, scene.volume.getBlock(4, 2, 4));
        });
        assertTrue(scene.click(VoxelHitResult.voxel(3, 2, 3, Direction.UP), STONE, List.of(STONE)));
        // Adjusting down from the top at y 2 carves the two added layers away, leaving the 9-voxel
        // plate with (3,1,3) empty.
        scene.tools.adjustHeight(-3);
        job(s -> s.click(VoxelHitResult.miss(), STONE, List.of(STONE)), () -> {
            assertEquals(9, scene.volume.getVoxelCount());
            assertTrue(scene.volume.getBlock(3, 1, 3).m_60795_());
        });
    }

    @Test
    void brushPaintsOneRadiusAndSurface() {
        scene.fill(0, 0, 0, 6, 2, 6, STONE);
        scene.tools.setActiveTool(VoxelTool.BRUSH);
        // At the starting radius only the clicked voxel is recoloured.
        job(s -> s.click(VoxelHitResult.voxel(3, 2, 3, Direction.UP), BRICKS, List.of(BRICKS)), () -> {
            assertSame(BRICKS, scene.volume.getBlock(3, 2, 3));
            assertSame(STONE, scene.volume.getBlock(4, 2, 3));
        });
        scene.tools.setBrushRadius(1);
        // Radius 1 reaches the diagonal (2,2,4) but not (5,2,3), which is two away. Only exposed
        // voxels are painted, so (3,1,3) under the top stays stone.
        job(s -> s.click(VoxelHitResult.voxel(3, 2, 3, Direction.UP), COBBLE, List.of(COBBLE)), () -> {
            assertSame(COBBLE, scene.volume.getBlock(2, 2, 4));
            assertSame(STONE, scene.volume.getBlock(3, 1, 3), "a covered voxel is not exposed");
            assertSame(STONE, scene.volume.getBlock(5, 2, 3));
        });
        scene.tools.setBrushScope(ToolManager.BrushScope.SURFACE);
        // Surface scope floods from (0,2,0) across connected top voxels of the same block. It
        // reaches (6,2,6) but not the cobblestone patch or the layer below.
        job(s -> s.click(VoxelHitResult.voxel(0, 2, 0, Direction.UP), BRICKS, List.of(BRICKS)), () -> {
            assertSame(BRICKS, scene.volume.getBlock(6, 2, 6), "the whole top of the same block");
            assertSame(COBBLE, scene.volume.getBlock(3, 2, 3), "other blocks stop the flood");
            assertSame(STONE, scene.volume.getBlock(6, 1, 6));
        });
    }

    @Test
    void sprayRecoloursExposedVoxelsFromThePalette() {
        scene.fill(0, 0, 0, 8, 4, 8, STONE);
        scene.tools.setActiveTool(VoxelTool.SPRAY);
        scene.tools.setBrushColorMode(ToolManager.BrushColorMode.RANDOM);
        List<BlockState> palette = List.of(BRICKS, COBBLE);
        // The active block is stone, but random mode draws from the palette. The spray covers x
        // and z 2..6 on the top and leaves (4,3,4) underneath and (7,4,4) outside.
        job(s -> s.click(VoxelHitResult.voxel(4, 4, 4, Direction.UP), STONE, palette), () -> {
            for (int x = 2; x <= 6; x++) for (int z = 2; z <= 6; z++) assertNotSame(STONE, scene.volume.getBlock(x, 4, z));
            assertSame(STONE, scene.volume.getBlock(4, 3, 4));
            assertSame(STONE, scene.volume.getBlock(7, 4, 4));
        });
        // Box mode takes the same three stages as box fill: anchor (0,4,0), then footprint out to
        // cell (1,8), then down to y 0.
        scene.tools.setSprayMode(ToolManager.SprayMode.BOX);
        assertTrue(scene.click(VoxelHitResult.voxel(0, 4, 0, Direction.UP), STONE, palette));
        scene.hover(1.5f, 4f, 8.5f);
        scene.click(VoxelHitResult.miss(), STONE, palette);
        scene.hover(1.5f, 0.5f, 8.5f);
        job(s -> s.click(VoxelHitResult.miss(), STONE, palette), () -> {
            for (int z = 0; z <= 8; z++) assertNotSame(STONE, scene.volume.getBlock(0, 2, z), "the X=0 wall is exposed");
            assertSame(STONE, scene.volume.getBlock(1, 2, 4), "the inside of the box stays");
        });
    }

    @Test
    void eraserRemovesOneOrARadius() {
        scene.fill(0, 0, 0, 6, 2, 6, STONE);
        scene.tools.setActiveTool(VoxelTool.ERASER);
        job(s -> s.click(VoxelHitResult.voxel(3, 2, 3, Direction.UP), STONE, List.of(STONE)),
                () -> assertEquals(7 * 3 * 7 - 1, scene.volume.getVoxelCount()));
        scene.tools.setBrushRadius(1);
        // Radius 1 at the corner (0,0,0) removes only the 2×2×2 cube inside the canvas, which is 8
        // voxels.
        job(s -> s.click(VoxelHitResult.voxel(0, 0, 0, Direction.UP), STONE, List.of(STONE)),
                () -> assertEquals(7 * 3 * 7 - 1 - 8, scene.volume.getVoxelCount()));
    }

    @Test
    void rightClickErasesOrCancelsAStage() {
        scene.fill(1, 0, 1, 1, 0, 1, STONE);
        // With the starting tool, a right-click on a voxel erases it and returns true.
        job(s -> assertTrue(s.tools.handleSecondaryClick(VoxelHitResult.voxel(1, 0, 1, Direction.UP), s.volume, s.history)),
                () -> assertEquals(0, scene.volume.getVoxelCount()));
        scene.tools.setActiveTool(VoxelTool.LINE);
        scene.click(VoxelHitResult.floor(2, 0, 2), STONE, List.of(STONE));
        scene.volume.setBlock(5, 0, 5, STONE);
        // With a line anchor pending, a right-click drops the anchor instead and still returns
        // true.
        assertTrue(scene.tools.handleSecondaryClick(VoxelHitResult.voxel(5, 0, 5, Direction.UP), scene.volume, scene.history));
        assertFalse(scene.tools.hasFirstPoint());
        assertSame(STONE, scene.volume.getBlock(5, 0, 5), "cancelling a stage erases nothing");
    }
}
