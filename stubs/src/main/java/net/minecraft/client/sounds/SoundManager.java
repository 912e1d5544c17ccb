// Stand-in for Minecraft's SoundManager (not the game's code): plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public void m_120367_(SimpleSoundInstance sound) {}
}
