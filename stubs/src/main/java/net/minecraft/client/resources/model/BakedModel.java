// Stand-in for Minecraft's BakedModel (not the game's code).
package net.minecraft.client.resources.model;

public interface BakedModel {
}
