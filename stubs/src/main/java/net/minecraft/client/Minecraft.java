// Stand-in for Minecraft's client (not the game's code).
package net.minecraft.client;

import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    private final SoundManager soundManager = new SoundManager();

    public Minecraft() { instance = this; }

    public static Minecraft m_91087_() { return instance; }

    public SoundManager m_91106_() { return soundManager; }
}
