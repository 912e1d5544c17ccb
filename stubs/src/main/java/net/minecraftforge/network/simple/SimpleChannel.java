// Stand-in for Forge's SimpleChannel (not Forge's code): a packet sent to the server is encoded to
// bytes, decoded, and handed to its handler with the integrated server's player, in the same
// process. A vanilla server (Connection.serverModded false) drops it.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The index is ignored; Forge writes it as the packet's discriminator.
        messages.put(type, new Message<>(encoder, decoder, handler));
    }

    /** Whether the other end has this channel. */
    public boolean isRemotePresent(Connection connection) { return connection != null && connection.serverModded; }

    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M message) {
        Connection connection = Minecraft.m_91087_().m_91403_().m_104910_();
        Message<M> m = (Message<M>) messages.get(message.getClass());
        if (m == null || !isRemotePresent(connection)) return;
        FriendlyByteBuf out = new FriendlyByteBuf();
        m.encoder().accept(message, out);
        M received = m.decoder().apply(new FriendlyByteBuf(out.toByteArray()));
        NetworkEvent.Context context = new NetworkEvent.Context(connection.serverPlayer);
        // The handler runs at once on the calling thread; Forge runs it on the receiving side's
        // network thread.
        m.handler().accept(received, () -> context);
    }

    @Override
    public String toString() { return name.toString(); }
}
