// Stand-in for Minecraft's RenderShape (not the game's code).
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
