// Stand-in for Minecraft's NarrationElementOutput (not the game's code).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
