/*
 * Loads the mod: the network channel is registered during common setup on every side, and on the
 * client the key mappings and HUD overlay are registered on the mod bus, while key, mouse, tick
 * and level-render listeners go on the Forge bus. A key goes first to the world import handler,
 * then to the hologram transform keys, and reaches the three mod key mappings only if neither
 * consumes it. Each client tick refreshes the import count and then hologram progress and
 * targeting. Holograms are drawn once a frame, after the world's translucent blocks.
 */
package com.example.blockfinder;

import com.example.blockfinder.architect.ArchitectStudioScreen;
import com.example.blockfinder.architect.hologram.HologramHudOverlay;
import com.example.blockfinder.architect.hologram.HologramManager;
import com.example.blockfinder.architect.hologram.HologramRenderer;
import com.example.blockfinder.architect.hologram.WorldImportManager;
import com.example.blockfinder.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** What Forge loads: the network channel, and on the client the keys, tick, render and HUD listeners. */
@Mod(BlockFinderMod.MOD_ID)
public class BlockFinderMod {
    public static final String MOD_ID = "blockfinder";

    public BlockFinderMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // enqueueWork runs the channel registration on the main thread after the parallel setup
        // work, rather than on a loader thread.
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(ModNetwork::register));
        if (FMLEnvironment.dist == Dist.CLIENT) Client.register(modBus);
    }

    /** Client listeners, apart so a server never loads the client classes they name. */
    private static final class Client {
        static void register(IEventBus modBus) {
            modBus.addListener((RegisterKeyMappingsEvent e) -> {
                e.register(KeyBindings.OPEN_STUDIO_KEY);
                e.register(KeyBindings.TOGGLE_HOLOGRAM_KEY);
                e.register(KeyBindings.CYCLE_HOLOGRAM_MODE_KEY);
            });
            // The overlay is drawn above every other overlay, and only the graphics and the screen
            // size are passed on; the partial tick is dropped.
            modBus.addListener((RegisterGuiOverlaysEvent e) -> e.registerAboveAll("hologram_hud",
                    (gui, g, partialTick, width, height) -> HologramHudOverlay.render(g, width, height)));
            MinecraftForge.EVENT_BUS.addListener(Client::onKey);
            MinecraftForge.EVENT_BUS.addListener(Client::onMouse);
            MinecraftForge.EVENT_BUS.addListener(Client::onTick);
            MinecraftForge.EVENT_BUS.addListener(Client::onRenderLevel);
        }

        private static void onKey(InputEvent.Key e) {
            Minecraft mc = Minecraft.m_91087_();
            // Order matters here. Whichever handler returns true consumes the key, so the mod keys
            // below never fire while a world import or a hologram transform or preview is taking
            // the key.
            if (WorldImportManager.handleKeyInput(mc, e.getKey(), e.getAction(), Screen.m_96638_())) return;
            if (HologramManager.handleKeyInput(mc, e.getKey(), e.getAction())) return;
            // Mod keys act only on a press (action 1), not on a release or repeat, and only while
            // mc.f_91080_ is null.
            if (mc.f_91080_ != null || e.getAction() != 1) return;
            // Each mapping is tested by key and scan code. If two mappings share a key, the first
            // in this chain wins.
            if (KeyBindings.OPEN_STUDIO_KEY.m_90832_(e.getKey(), e.getScanCode())) {
                mc.m_91152_(new ArchitectStudioScreen());
            } else if (KeyBindings.TOGGLE_HOLOGRAM_KEY.m_90832_(e.getKey(), e.getScanCode())) {
                HologramManager.toggleFocusedVisible();
            } else if (KeyBindings.CYCLE_HOLOGRAM_MODE_KEY.m_90832_(e.getKey(), e.getScanCode())) {
                HologramManager.cycleFocusedOrMode();
            }
        }

        /** A middle click on a targeted ghost block picks it instead of the block behind it. */
        private static void onMouse(InputEvent.MouseButton.Pre e) {
            Minecraft mc = Minecraft.m_91087_();
            // Only a middle press is handled. The event is cancelled only when a ghost was
            // actually picked, so in every other case the game's own pick block still runs.
            if (e.getButton() == 2 && e.getAction() == 1 && mc.f_91080_ == null && HologramManager.pickTargetedGhostBlock(mc)) {
                e.setCanceled(true);
            }
        }

        private static void onTick(TickEvent.ClientTickEvent e) {
            Minecraft mc = Minecraft.m_91087_();
            // The work runs once per tick, in the END phase, and only while a level is loaded,
            // since both managers read it.
            if (e.phase != TickEvent.Phase.END || mc.f_91073_ == null) return;
            WorldImportManager.tickCount(mc.f_91073_, mc.f_91073_.m_46467_());
            HologramManager.tick(mc);
        }

        private static void onRenderLevel(RenderLevelStageEvent e) {
            // The event fires once per render stage. Filtering to AFTER_TRANSLUCENT_BLOCKS draws
            // the holograms exactly once a frame.
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
            HologramRenderer.renderHolograms(e.getPoseStack(), e.getCamera().m_90583_(),
                    Minecraft.m_91087_().m_91269_().m_110104_(), e.getPartialTick());
        }
    }
}
