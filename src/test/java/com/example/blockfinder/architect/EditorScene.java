package com.example.blockfinder.architect;

import java.util.List;
import java.util.stream.Collectors;

import com.example.blockfinder.architect.engine.RaycastEngine;
import com.example.blockfinder.architect.engine.VoxelHitResult;
import com.example.blockfinder.architect.history.HistoryManager;
import com.example.blockfinder.architect.model.VoxelVolume;
import com.example.blockfinder.architect.tools.ToolManager;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A canvas as the studio joins it: a tool manager acting on a volume with a history, seen by a camera. */
public class EditorScene {
    public static final float YAW = 35f, PITCH = 40f, SCALE = 10f;
    public static final double CX = 320, CY = 180;

    public final VoxelVolume volume;
    public final HistoryManager history = new HistoryManager();
    public final ToolManager tools = new ToolManager();
    public final Matrix4f inverse;
    private final Matrix4f forward;

    public EditorScene(int size) {
        RaycastEngine.setActiveLayerLimitY(-1);
        volume = new VoxelVolume(size, size, size);
        inverse = RaycastEngine.buildInverseModelView(CX, CY, YAW, PITCH, SCALE, 0, 0, volume);
        forward = new Matrix4f(inverse).invert();
    }

    public static Block block(String path) {
        return BuiltInRegistries.f_256975_.m_6612_(new ResourceLocation("minecraft", path)).orElseThrow();
    }

    public static BlockState state(String path) { return block(path).m_49966_(); }

    /** The model-view matrix the screen builds for the same camera. */
    public Matrix4f modelView() { return new Matrix4f(forward); }

    /** The screen point that a grid point projects to. */
    public double[] screen(float x, float y, float z) {
        Vector3f v = forward.transformPosition(new Vector3f(x, y, z));
        return new double[]{v.x, v.y};
    }

    /** The canvas ray through the screen point of a grid point, floor at grid Y 0. */
    public VoxelHitResult rayAt(float x, float y, float z) {
        double[] s = screen(x, y, z);
        return RaycastEngine.raycastWithInverse(s[0], s[1], inverse, 0, volume);
    }

    public boolean click(VoxelHitResult hit, BlockState state, List<BlockState> palette) {
        return tools.handlePrimaryClick(hit, 0, 0, false, state, palette, volume, history);
    }

    /** Moves the cursor to a grid point, as the screen does every frame while a stage is open. */
    public void hover(float x, float y, float z) {
        double[] s = screen(x, y, z);
        tools.updateActiveStage(s[0], s[1], inverse, SCALE, VoxelHitResult.miss(), false, false, volume);
    }

    public void fill(int x1, int y1, int z1, int x2, int y2, int z2, BlockState s) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) volume.setBlock(x, y, z, s);
    }

    /** Every voxel with its state, in a comparable form. */
    public String snapshot() {
        return volume.getAllVoxels().stream().map(e -> e.x + "," + e.y + "," + e.z + "=" + e.state).collect(Collectors.joining(";"));
    }
}
