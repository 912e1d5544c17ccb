// Stand-in for Minecraft's SimpleSoundInstance (not the game's code).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    public final SoundEvent event;
    public final float pitch, volume;

    private SimpleSoundInstance(SoundEvent event, float pitch, float volume) {
        this.event = event;
        this.pitch = pitch;
        this.volume = volume;
    }

    /** A sound for the interface, not placed in the world. */
    public static SimpleSoundInstance m_119755_(SoundEvent event, float pitch, float volume) {
        return new SimpleSoundInstance(event, pitch, volume);
    }
}
