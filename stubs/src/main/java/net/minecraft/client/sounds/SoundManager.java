// Stand-in for Minecraft's SoundManager (not the game's code): plays nothing, counts what it is asked.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public int played;

    public void m_120367_(SimpleSoundInstance sound) { played++; }
}
