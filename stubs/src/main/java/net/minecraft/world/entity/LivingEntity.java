// Stand-in for Minecraft's LivingEntity (not the game's code).
package net.minecraft.world.entity;

public class LivingEntity {
}
