/*
 * Drives CadSelectionManager through the same calls the studio makes, on a 16-wide EditorScene
 * whose volume and history are passed into every call. Marquees run start, update and finish,
 * while clicks use selectSingle and selectAll. Translate and the other transforms work on a lift,
 * which holds the voxels outside the volume until commit or deleteSelected writes the result as
 * one history step. Cancel instead restores the volume and records nothing. Bounds come back from
 * getBoundingBox as min x, y, z followed by max x, y, z.
 */
package com.example.blockfinder.architect.selection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import com.example.blockfinder.architect.EditorScene;
import com.example.blockfinder.architect.tools.ToolManager;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The selection jobs, called as the studio calls them. */
class CadSelectionManagerTest {
    private static final BlockState STONE = EditorScene.state("stone");
    private static final BlockState BRICKS = EditorScene.state("stone_bricks");
    private final EditorScene scene = new EditorScene(16);
    private final CadSelectionManager sel = new CadSelectionManager();

    /**
     * Runs one whole 2D marquee from screen point (x1, y1) to (x2, y2). Finish needs the scene's
     * view matrix and camera constants so that it can place voxels on the screen.
     */
    private void marquee(double x1, double y1, double x2, double y2) {
        sel.start2DMarquee(x1, y1, false, scene.volume, scene.history);
        sel.update2DMarquee(x2, y2);
        sel.finish2DMarquee(scene.modelView(), EditorScene.CX, EditorScene.CY, EditorScene.YAW, EditorScene.PITCH,
                EditorScene.SCALE, 0, 0, 0, scene.volume);
    }

    /**
     * The order is min x, y, z then max x, y, z, so {0,0,0,3,0,0} spans four voxels along X.
     */
    private int[] box() { return sel.getBoundingBox(); }

    @Test
    void visibleMarqueeSkipsAHiddenVoxelThatSelectThroughTakes() {
        scene.volume.setBlock(6, 2, 6, STONE);
        // Screen position of A's centre; the marquees below are drawn two pixels wide around it.
        double[] a = scene.screen(6.5f, 2.5f, 6.5f);
        // The voxel one step towards the camera along the ray through A's centre hides A.
        Vector3f near = scene.inverse.transformPosition(new Vector3f((float) a[0], (float) a[1], 2500f));
        // dir points from the unprojected point to A's centre, so front lies one unit back along
        // that screen line and its floor is the voxel covering A.
        Vector3f dir = new Vector3f(6.5f, 2.5f, 6.5f).sub(near).normalize();
        Vector3f front = new Vector3f(6.5f, 2.5f, 6.5f).sub(dir);
        scene.volume.setBlock((int) Math.floor(front.x), (int) Math.floor(front.y), (int) Math.floor(front.z), BRICKS);

        // In the default mode neither the hidden A nor the voxel in front of it is taken, so
        // nothing is selected.
        marquee(a[0] - 1, a[1] - 1, a[0] + 1, a[1] + 1);
        assertFalse(sel.hasSelection(), "the hidden voxel is not taken");
        sel.setSelectMode(CadSelectionManager.SelectMode.THROUGH_2D);
        // Corners given in reverse order still give the same rectangle, and this mode takes A
        // although it is covered.
        marquee(a[0] + 1, a[1] + 1, a[0] - 1, a[1] - 1);
        assertArrayEquals(new int[]{6, 2, 6, 6, 2, 6}, box());
        // Telemetry reads the count, then width×height×depth of the selection box.
        assertEquals("1 · 1×1×1", sel.getSelectionTelemetry());
    }

    @Test
    void boxMarqueeTakesTheVoxelsInsideIt() {
        scene.fill(0, 0, 0, 5, 0, 5, STONE);
        sel.setSelectMode(CadSelectionManager.SelectMode.BOX_3D);
        // Drag from (4,0,1) to (1,3,2); the bounds come back ordered min then max, whatever the
        // direction of the drag.
        sel.start3DMarquee(4, 0, 1, false, scene.volume, scene.history);
        sel.update3DMarquee(1, 3, 2);
        assertArrayEquals(new int[]{1, 0, 1, 4, 3, 2}, sel.getMarquee3DBounds());
        sel.finish3DMarquee(scene.volume);
        assertFalse(sel.isMarquee3DDragging());
        // Only layer y 0 is filled, so x 1..4 by z 1..2 gives 8 voxels in a 4×1×2 box, although
        // the marquee reached y 3.
        assertEquals("8 · 4×1×2", sel.getSelectionTelemetry());
    }

    @Test
    void clickSelectsAndShiftAddsOrToggles() {
        scene.fill(0, 0, 0, 3, 0, 0, STONE);
        // With both flags true the click adds to the selection; repeating it on an already
        // selected voxel toggles that voxel off again.
        sel.selectSingle(0, 0, 0, STONE, false, false, scene.volume, scene.history);
        sel.selectSingle(3, 0, 0, STONE, true, true, scene.volume, scene.history);
        assertArrayEquals(new int[]{0, 0, 0, 3, 0, 0}, box());
        sel.selectSingle(3, 0, 0, STONE, true, true, scene.volume, scene.history);
        assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0}, box());
        // With both flags false the click replaces the selection with the one clicked voxel.
        sel.selectSingle(2, 0, 0, STONE, false, false, scene.volume, scene.history);
        assertArrayEquals(new int[]{2, 0, 0, 2, 0, 0}, box());
        sel.selectAll(scene.volume, scene.history);
        assertEquals("4 · 4×1×1", sel.getSelectionTelemetry());
    }

    @Test
    void moveLiftsCommitsAsOneActionAndUndoes() {
        scene.fill(0, 0, 0, 1, 0, 0, STONE);
        String before = scene.snapshot();
        sel.selectAll(scene.volume, scene.history);
        // Moves add up: (1,0,0) and then (1,1,0) put the pair at x 2..3, y 1.
        sel.translate(1, 0, 0, scene.volume);
        sel.translate(1, 1, 0, scene.volume);
        assertTrue(sel.isLifted());
        // While lifted, the voxels are held by the selection and not by the volume.
        assertEquals(0, scene.volume.getVoxelCount(), "lifted voxels float outside the volume");
        assertArrayEquals(new int[]{2, 1, 0, 3, 1, 0}, box());
        sel.commit(scene.volume, scene.history);
        assertFalse(sel.isLifted());
        assertSame(STONE, scene.volume.getBlock(2, 1, 0));
        assertSame(STONE, scene.volume.getBlock(3, 1, 0));
        assertEquals(2, scene.volume.getVoxelCount());
        // One undo returns the snapshot taken before selectAll, so both moves and the commit were
        // a single step.
        assertTrue(scene.history.undo(scene.volume));
        assertEquals(before, scene.snapshot());

        sel.selectAll(scene.volume, scene.history);
        // x 0 minus 1 would leave the canvas, so nothing is lifted.
        sel.translate(-1, 0, 0, scene.volume);
        assertFalse(sel.isLifted(), "a move out of the canvas is refused");
    }

    @Test
    void rotateAndFlipTurnPositionsAndFacings() {
        BlockState stairNorth = EditorScene.state("oak_stairs");
        scene.volume.setBlock(0, 0, 0, stairNorth);
        scene.volume.setBlock(1, 0, 0, STONE);
        sel.selectAll(scene.volume, scene.history);
        // A clockwise quarter turn: the stair starting NORTH ends EAST, and the stone one step
        // along X ends one step along Z.
        sel.rotateY(true, scene.volume);
        sel.commit(scene.volume, scene.history);
        assertEquals(Direction.EAST, scene.volume.getBlock(0, 0, 0).m_61143_(BlockStateProperties.f_61374_));
        assertSame(STONE, scene.volume.getBlock(0, 0, 1), "the row along X now runs along Z");

        // Flipping across X mirrors EAST to WEST. The Z flip then swaps the two voxels along Z,
        // stone to z 0 and stair to z 1, and leaves the X facing alone.
        sel.flip(Direction.Axis.X, scene.volume);
        sel.commit(scene.volume, scene.history);
        assertEquals(Direction.WEST, scene.volume.getBlock(0, 0, 0).m_61143_(BlockStateProperties.f_61374_));
        sel.flip(Direction.Axis.Z, scene.volume);
        sel.commit(scene.volume, scene.history);
        assertSame(STONE, scene.volume.getBlock(0, 0, 0));
        assertEquals(Direction.WEST, scene.volume.getBlock(0, 0, 1).m_61143_(BlockStateProperties.f_61374_), "a Z flip keeps an X facing");
    }

    @Test
    void duplicateLeavesTheOriginalAndCarriesACopy() {
        scene.volume.setBlock(2, 0, 2, BRICKS);
        sel.selectAll(scene.volume, scene.history);
        // Duplicate leaves the original at (2,0,2) and lifts a copy; moving it 3 along Z commits
        // the copy at (2,0,5).
        sel.duplicate(scene.volume, scene.history);
        sel.translate(0, 0, 3, scene.volume);
        sel.commit(scene.volume, scene.history);
        assertSame(BRICKS, scene.volume.getBlock(2, 0, 2));
        assertSame(BRICKS, scene.volume.getBlock(2, 0, 5));
        // One undo removes the copy alone, so duplicate, move and commit count as one step.
        scene.history.undo(scene.volume);
        assertEquals(1, scene.volume.getVoxelCount());
    }

    @Test
    void deleteIsOneActionEvenWhileLifted() {
        scene.fill(0, 0, 0, 2, 0, 0, STONE);
        sel.selectAll(scene.volume, scene.history);
        sel.deleteSelected(scene.volume, scene.history);
        assertEquals(0, scene.volume.getVoxelCount());
        assertFalse(sel.hasSelection());
        scene.history.undo(scene.volume);
        assertEquals(3, scene.volume.getVoxelCount());

        sel.selectAll(scene.volume, scene.history);
        // Deleting while lifted still records one step, and undo puts the three voxels back at y 0
        // where they were lifted from, not at y 2.
        sel.translate(0, 2, 0, scene.volume);
        sel.deleteSelected(scene.volume, scene.history);
        assertEquals(0, scene.volume.getVoxelCount());
        scene.history.undo(scene.volume);
        assertEquals(3, scene.volume.getVoxelCount(), "undo brings back the voxels from where they were lifted");
    }

    @Test
    void paintRecoloursOnlyExposedSelectedVoxels() {
        scene.fill(0, 0, 0, 2, 2, 2, STONE);
        sel.selectAll(scene.volume, scene.history);
        ToolManager tools = new ToolManager();
        // A 3×3×3 cube holds 27 voxels. Only the centre (1,1,1) has all six neighbours, so 26 are
        // exposed, and the return value is how many were recoloured.
        assertEquals(26, sel.paintSelectedSurface(tools, BRICKS, List.of(BRICKS), scene.volume, scene.history));
        assertSame(STONE, scene.volume.getBlock(1, 1, 1));
        assertSame(BRICKS, scene.volume.getBlock(0, 0, 0));
        scene.history.undo(scene.volume);
        assertSame(STONE, scene.volume.getBlock(0, 0, 0));
    }

    @Test
    void cancelPutsTheVolumeBackExactlyWithNoHistoryThenDeselects() {
        scene.volume.setBlock(3, 0, 3, EditorScene.state("furnace"));
        scene.volume.setBlock(4, 0, 3, STONE);
        String before = scene.snapshot();
        sel.selectAll(scene.volume, scene.history);
        // A translate and a rotate are both held in the lift, and cancel drops both at once.
        sel.translate(2, 0, 0, scene.volume);
        sel.rotateY(false, scene.volume);
        sel.cancel(scene.volume);
        assertEquals(before, scene.snapshot());
        // Undo returns false because cancel pushed nothing to history.
        assertFalse(scene.history.undo(scene.volume));
        assertTrue(sel.hasSelection(), "the first cancel drops only the lift");
        // The second cancel, with no lift left, clears the selection.
        sel.cancel(scene.volume);
        assertFalse(sel.hasSelection());
    }

    @Test
    void clearingOrANewMarqueeCommitsALift() {
        scene.volume.setBlock(0, 0, 0, STONE);
        sel.selectAll(scene.volume, scene.history);
        sel.translate(0, 0, 1, scene.volume);
        // Starting a new marquee commits the pending move first, so the stone lands at (0,0,1) and
        // the newest history entry is that move.
        sel.start2DMarquee(0, 0, false, scene.volume, scene.history);
        assertSame(STONE, scene.volume.getBlock(0, 0, 1));
        assertEquals("Move Selection", scene.history.peekUndoName());
        // cancelMarquee ends the drag without finishing it.
        sel.cancelMarquee();
        assertFalse(sel.isMarquee2DDragging());
    }
}
