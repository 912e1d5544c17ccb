// Stand-in for Minecraft's SoundType (not the game's code): a block's place and break sounds.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/**
 * Minecraft's also carries step, hit and fall sounds.
 */
public class SoundType {
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    public SoundType(SoundEvent breakSound, SoundEvent placeSound) {
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    public SoundEvent m_56775_() { return breakSound; }
    public SoundEvent m_56777_() { return placeSound; }
}
