// Stand-in for Minecraft's ItemDisplayContext (not the game's code).
package net.minecraft.world.item;

public enum ItemDisplayContext { NONE, GUI }
