package com.example.blockfinder;

import java.nio.file.Path;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

/** The stand-in game with the mod loaded as Forge loads it, driven by the launcher's commands. */
public class Game {
    public final Minecraft mc;
    public final Main host;

    public Game(Path gameDir) {
        mc = new Minecraft(gameDir.toFile());
        host = new Main(mc);
        try {
            host.loadMod();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Game run(String... lines) {
        for (String line : lines) host.run(line);
        return this;
    }

    /** Every text of one frame, a line each. */
    public String frame() {
        return host.render().texts.stream().map(t -> t.text()).collect(Collectors.joining("\n"));
    }

    public String block(int x, int y, int z) { return mc.f_91073_.m_8055_(new BlockPos(x, y, z)).toString(); }
}
