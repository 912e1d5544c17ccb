/*
 * Checks the rules the drawing tools rest on, each against a fresh 16-wide EditorScene. These are
 * RaycastEngine hits and its static slice limit, and ToolManager's mask, hollow, gradient and
 * single-colour modes. They also cover BlockVariantResolver's name lookups,
 * BlockOrientationManager's cycling, and undo and redo in HistoryManager. Clicks go through
 * scene.click or handlePrimaryClick, using hit results built directly or taken from rayAt and
 * hover.
 */
package com.example.blockfinder.architect.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.example.blockfinder.architect.EditorScene;
import com.example.blockfinder.architect.engine.RaycastEngine;
import com.example.blockfinder.architect.engine.VoxelHitResult;
import com.example.blockfinder.architect.history.HistoryManager;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the tools rest on: raycast, slice, mask, hollow, variants, orientation, colour modes. */
class EditorRulesTest {
    private static final BlockState STONE = EditorScene.state("stone");
    private final EditorScene scene = new EditorScene(16);

    /**
     * The slice limit is static, so each test resets it to -1 to keep it from reaching later
     * tests.
     */
    @AfterEach
    void liftSlice() { RaycastEngine.setActiveLayerLimitY(-1); }

    @Test
    void raycastMeetsTheFloorThenTheTopFaceOfAVoxel() {
        // A ray aimed at floor level over an empty cell meets the floor and places in that cell,
        // (5,0,6).
        VoxelHitResult floor = scene.rayAt(5.5f, 0f, 6.5f);
        assertEquals(VoxelHitResult.HitType.FLOOR, floor.type);
        assertArrayEquals(new int[]{5, 0, 6}, new int[]{floor.placeX, floor.placeY, floor.placeZ});

        scene.fill(5, 0, 6, 5, 3, 6, STONE);
        // With a column at y 0..3, a ray aimed at y 4 meets the top face of (5,3,6) and places
        // just above it, at y 4.
        VoxelHitResult top = scene.rayAt(5.5f, 4f, 6.5f);
        assertEquals(VoxelHitResult.HitType.VOXEL, top.type);
        assertEquals(Direction.UP, top.hitFace);
        assertArrayEquals(new int[]{5, 3, 6, 5, 4, 6}, new int[]{top.hitX, top.hitY, top.hitZ, top.placeX, top.placeY, top.placeZ});
    }

    @Test
    void sliceLimitPassesThroughVoxelsAboveIt() {
        scene.fill(5, 0, 6, 5, 3, 6, STONE);
        // Without a limit, the upper part of the column blocks the ray before it reaches layer 1.
        assertNotEquals(1, scene.rayAt(5.5f, 2f, 6.5f).hitY, "the column hides its second layer");
        // Voxels above y 1 are passed through, so the ray lands on the top face of layer 1.
        RaycastEngine.setActiveLayerLimitY(1);
        VoxelHitResult hit = scene.rayAt(5.5f, 2f, 6.5f);
        assertEquals(VoxelHitResult.HitType.VOXEL, hit.type);
        assertArrayEquals(new int[]{5, 1, 6}, new int[]{hit.hitX, hit.hitY, hit.hitZ});
        assertEquals(Direction.UP, hit.hitFace);
    }

    @Test
    void maskModeOnlyRepaintsExistingVoxels() {
        scene.tools.setActiveTool(VoxelTool.PENCIL);
        scene.tools.setMaskExistingOnly(true);
        // With mask on, an empty floor cell takes nothing and the click returns false.
        assertFalse(scene.click(VoxelHitResult.floor(2, 0, 2), STONE, List.of(STONE)));
        assertEquals(0, scene.volume.getVoxelCount());
        scene.volume.setBlock(2, 0, 2, STONE);
        BlockState bricks = EditorScene.state("stone_bricks");
        // On a voxel, the click recolours it in place instead of building on its face.
        assertTrue(scene.click(VoxelHitResult.voxel(2, 0, 2, Direction.UP), bricks, List.of(bricks)));
        assertSame(bricks, scene.volume.getBlock(2, 0, 2));
        assertTrue(scene.volume.getBlock(2, 1, 2).m_60795_(), "nothing is placed in front of the face");
    }

    @Test
    void shiftAtTheHeightClickMakesTheBoxHollow() {
        scene.tools.setActiveTool(VoxelTool.BOX_FILL);
        // Three stages: anchor (1,0,1), then a miss click that fixes the footprint at the hovered
        // cell (3,3), then the height click at the hovered y 2.
        scene.click(VoxelHitResult.floor(1, 0, 1), STONE, List.of(STONE));
        scene.hover(3.5f, 0f, 3.5f);
        scene.click(VoxelHitResult.miss(), STONE, List.of(STONE));
        scene.hover(3.5f, 2.5f, 3.5f);
        // The true argument is the shift flag. Shifted, the 3×3×3 box keeps only its shell, 27 − 1
        // = 26, and the centre (2,1,2) stays air.
        scene.tools.handlePrimaryClick(VoxelHitResult.miss(), 0, 0, true, STONE, List.of(STONE), scene.volume, scene.history);
        assertEquals(26, scene.volume.getVoxelCount());
        assertTrue(scene.volume.getBlock(2, 1, 2).m_60795_());
    }

    @Test
    void variantsResolveByNameWithinTheNamespace() {
        // Lookups go by block name: stone_bricks finds stone_brick_stairs and stone_brick_slab
        // finds stone_bricks. A block with no stair gives null, while findFullBlock returns a
        // plain block unchanged.
        assertSame(EditorScene.block("stone_brick_stairs"), BlockVariantResolver.findStair(EditorScene.block("stone_bricks")));
        assertSame(EditorScene.block("oak_slab"), BlockVariantResolver.findSlab(EditorScene.block("oak_planks")));
        assertSame(EditorScene.block("stone_bricks"), BlockVariantResolver.findFullBlockForSlab(EditorScene.block("stone_brick_slab")));
        assertSame(EditorScene.block("oak_planks"), BlockVariantResolver.findFullBlock(EditorScene.block("oak_stairs")));
        assertNull(BlockVariantResolver.findStair(EditorScene.block("glass")));
        assertSame(EditorScene.block("glass"), BlockVariantResolver.findFullBlock(EditorScene.block("glass")));
    }

    @Test
    void orientationCyclesByTheBlocksProperty() {
        BlockOrientationManager o = new BlockOrientationManager();
        BlockState stair = EditorScene.state("oak_stairs");
        // One manager keeps its state across all these calls. Four steps on a stair bring the
        // facing back to NORTH but move on to the top half, so the stair cycle runs eight steps.
        for (int i = 0; i < 4; i++) o.rotateStep(1, stair);
        assertEquals(Direction.NORTH, o.getFacing());
        assertEquals(Half.TOP, o.getHalf(), "after the four bottom facings come the top ones");
        BlockState placed = o.applyOrientation(stair);
        assertEquals(Half.TOP, placed.m_61143_(BlockStateProperties.f_61402_));
        assertSame(placed, stair.m_61124_(BlockStateProperties.f_61402_, Half.TOP), "states are interned");

        // Stepping back from the first slab type wraps round to DOUBLE.
        o.rotateStep(-1, EditorScene.state("stone_slab"));
        assertEquals(SlabType.DOUBLE, o.getSlabType());
        o.rotateStep(1, EditorScene.state("oak_log"));
        BlockState log = o.applyOrientation(EditorScene.state("oak_log"));
        assertEquals(Direction.Axis.X, log.m_61143_(BlockStateProperties.f_61365_));
        // A quarter turn about the vertical swaps a log's X axis for Z.
        assertEquals(Direction.Axis.Z, BlockOrientationManager.rotateBlockState(log, true).m_61143_(BlockStateProperties.f_61365_));
        o.rotateStep(-1, EditorScene.state("dispenser"));
        // The dispenser step left the facing vertical, and rotateClockwise leaves vertical facings
        // as they are.
        o.rotateClockwise();
        assertEquals(Direction.DOWN, o.getFacing(), "a quarter turn about the vertical keeps a vertical facing");
    }

    @Test
    void gradientRunsFromBrightAtTheBottomToDarkAtTheTop() {
        BlockState white = EditorScene.state("white_wool"), black = EditorScene.state("black_wool");
        scene.tools.setBrushColorMode(ToolManager.BrushColorMode.GRADIENT);
        // The palette lists black first, yet white lands at y 0 and black at y 9, so the gradient
        // does not follow list order.
        scene.tools.executeBoxFill(0, 0, 0, 0, 9, 0, false, white, List.of(black, white), scene.volume, scene.history);
        assertSame(white, scene.volume.getBlock(0, 0, 0));
        assertSame(black, scene.volume.getBlock(0, 9, 0));
    }

    @Test
    void singleColourModeUsesTheActiveBlockOverThePalette() {
        BlockState bricks = EditorScene.state("stone_bricks");
        // In the default colour mode the active block wins, even though it is not in the palette.
        assertSame(bricks, scene.tools.pickColor(bricks, List.of(STONE, EditorScene.state("cobblestone")), 0, 0, 0, 16));
    }

    @Test
    void undoIsOneStepAndANewEditEndsRedo() {
        scene.tools.setActiveTool(VoxelTool.PENCIL);
        scene.click(VoxelHitResult.floor(1, 0, 1), STONE, List.of(STONE));
        scene.click(VoxelHitResult.floor(2, 0, 1), STONE, List.of(STONE));
        // An action holding no changes is dropped, so the top of the stack is still the second
        // pencil place.
        scene.history.pushAction(new HistoryManager.VoxelAction("Nothing"));
        assertEquals("Pencil Place", scene.history.peekUndoName(), "an empty action is not recorded");
        assertTrue(scene.history.undo(scene.volume));
        // A new edit after an undo clears redo, so redo returns false and (2,0,1) stays empty.
        scene.click(VoxelHitResult.floor(5, 0, 5), STONE, List.of(STONE));
        assertFalse(scene.history.redo(scene.volume));
        assertTrue(scene.volume.getBlock(2, 0, 1).m_60795_());
    }
}
