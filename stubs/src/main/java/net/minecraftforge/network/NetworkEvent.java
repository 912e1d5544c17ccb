// Stand-in for Forge's NetworkEvent (not Forge's code): the context a packet handler runs in.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) { this.sender = sender; }

        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the server thread; in the stand-in, at once. */
        public void enqueueWork(Runnable work) { work.run(); }

        /**
         * Ignored here; Forge records it to mark the packet handled.
         */
        public void setPacketHandled(boolean handled) {}
    }
}
