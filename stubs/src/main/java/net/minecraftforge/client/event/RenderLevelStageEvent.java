// Stand-in for Forge's RenderLevelStageEvent (not Forge's code).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    public static class Stage {
        /**
         * Forge defines many more stages than this one.
         */
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();
    }

    private final Stage stage;
    private final PoseStack poseStack;
    private final Camera camera;
    private final float partialTick;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera, float partialTick) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }
    public PoseStack getPoseStack() { return poseStack; }
    public Camera getCamera() { return camera; }
    public float getPartialTick() { return partialTick; }
}
