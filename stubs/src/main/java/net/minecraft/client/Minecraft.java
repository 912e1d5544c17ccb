// Stand-in for Minecraft's client (not the game's code): the current screen and its GUI size, the
// world's block map shared by the client level and an integrated server, the local player, the
// crosshair hit, the font, the game directory and a sound manager that plays nothing.
package net.minecraft.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    /** The game directory. */
    public final File f_91069_;
    public final Font f_91062_ = new Font();
    public LocalPlayer f_91074_;
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode(this);
    public ClientLevel f_91073_;
    public HitResult f_91077_;
    public Screen f_91080_;
    /** The GUI size screens are laid out in. */
    public int guiWidth = 640, guiHeight = 360;

    /** The blocks of the world and its game time, shared by both levels. */
    public final Map<BlockPos, BlockState> world = new HashMap<>();
    public final long[] gameTime = {0};
    public final ServerLevel serverLevel = new ServerLevel(world, gameTime);
    public final ServerPlayer serverPlayer = new ServerPlayer(serverLevel);
    private final ClientPacketListener connection = new ClientPacketListener(new Connection(serverPlayer));

    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        this.f_91073_ = new ClientLevel(world, gameTime);
        this.f_91074_ = new LocalPlayer();
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    /** Opens a screen (null closes it), telling the old one it was removed. */
    public void m_91152_(Screen screen) {
        // A null screen always closes here; the game opens the title screen instead when no level
        // is loaded, or the death screen when the player is dead.
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, guiWidth, guiHeight);
    }

    public SoundManager m_91106_() { return soundManager; }
    public RenderBuffers m_91269_() { return renderBuffers; }
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }
    public ItemRenderer m_91291_() { return itemRenderer; }
    public ClientPacketListener m_91403_() { return connection; }
}
