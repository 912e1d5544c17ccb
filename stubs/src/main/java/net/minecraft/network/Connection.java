// Stand-in for Minecraft's Connection (not the game's code): the link to the integrated server,
// whose player is at the far end. A modded server has the mod's channels; a vanilla one has none.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    public final ServerPlayer serverPlayer;
    public boolean serverModded = true;

    public Connection(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }
}
