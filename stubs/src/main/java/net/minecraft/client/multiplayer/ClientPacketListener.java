// Stand-in for Minecraft's ClientPacketListener (not the game's code).
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection m_104910_() { return connection; }
}
