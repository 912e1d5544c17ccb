// Stand-in for Forge's Dist (not Forge's code).
package net.minecraftforge.api.distmarker;

/**
 * Only CLIENT; Forge also has DEDICATED_SERVER.
 */
public enum Dist { CLIENT }
