// Stand-in for Minecraft's ItemRenderer (not the game's code): draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemRenderer {
    private static final BakedModel MODEL = new BakedModel() {};

    /**
     * Same empty model for every stack; the game picks each item's model.
     */
    public BakedModel m_174264_(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) { return MODEL; }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay, BakedModel model) {}
}
