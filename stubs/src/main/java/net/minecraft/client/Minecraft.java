// Stand-in for Minecraft's client (not the game's code).
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;

    private final SoundManager soundManager = new SoundManager();
    /** The game directory. */
    public final File f_91069_;

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public SoundManager m_91106_() { return soundManager; }
}
