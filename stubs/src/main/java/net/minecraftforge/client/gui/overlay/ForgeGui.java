// Stand-in for Forge's ForgeGui (not Forge's code).
package net.minecraftforge.client.gui.overlay;

/**
 * Empty here; Forge's ForgeGui extends the game's Gui.
 */
public class ForgeGui {
}
