/*
 * Holds the single channel for the mod's packets and registers BuildPlacementPacket on it as
 * message 0 with its encode, decode and handle methods; register must run before any send.
 * sendToServer only forwards to the channel, and isServerModded lets client code check first
 * whether the server has the channel at all.
 */
package com.example.blockfinder.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's network channel. */
public final class ModNetwork {
    private static final String VERSION = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("blockfinder", "main"), () -> VERSION, v -> true, v -> true);

    private ModNetwork() {}

    public static void register() {
        CHANNEL.registerMessage(0, BuildPlacementPacket.class, BuildPlacementPacket::encode,
                BuildPlacementPacket::decode, BuildPlacementPacket::handle);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }

    /** Whether the server has this channel, i.e. runs the mod. */
    public static boolean isServerModded() {
        ClientPacketListener listener = Minecraft.m_91087_().m_91403_();
        // With no connection, the answer is false.
        return listener != null && CHANNEL.isRemotePresent(listener.m_104910_());
    }
}
