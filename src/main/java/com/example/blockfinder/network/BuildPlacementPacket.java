/*
 * Carries an anchor position and a list of voxels, each a short offset and a block state written
 * as text, from client to server, where handle sets each state that parses into the sender's
 * level. encode and decode must stay in step: anchor, count, then per voxel three shorts and a
 * string. parseState turns the text back into a state, and the two withValue overloads apply one
 * named property each, the generic one binding the property's value type.
 */
package com.example.blockfinder.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.network.NetworkEvent;

/** Client to server: place these block states at anchor + offset in the sender's level. */
public class BuildPlacementPacket {
    /**
     * Offsets are shorts, so each axis reaches -32768 to 32767 from the anchor.
     */
    public record VoxelData(short x, short y, short z, String state) {}

    private final BlockPos anchor;
    private final List<VoxelData> voxels;

    public BuildPlacementPacket(BlockPos anchor, List<VoxelData> voxels) {
        this.anchor = anchor;
        this.voxels = voxels;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(anchor);
        // The count comes before the voxels so decode knows how many to read and can presize its
        // list.
        buf.m_130130_(voxels.size());
        for (VoxelData v : voxels) {
            buf.writeShort(v.x());
            buf.writeShort(v.y());
            buf.writeShort(v.z());
            buf.m_130070_(v.state());
        }
    }

    public static BuildPlacementPacket decode(FriendlyByteBuf buf) {
        BlockPos anchor = buf.m_130135_();
        int n = buf.m_130242_();
        List<VoxelData> voxels = new ArrayList<>(n);
        // Java evaluates arguments left to right, so the reads follow the write order x, y, z,
        // state.
        for (int i = 0; i < n; i++) voxels.add(new VoxelData(buf.readShort(), buf.readShort(), buf.readShort(), buf.m_130277_()));
        return new BuildPlacementPacket(anchor, voxels);
    }

    /** Server side: sets each state that parses; an unknown one is skipped. */
    public static void handle(BuildPlacementPacket packet, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        // The placement is queued with enqueueWork so it runs on the server's main thread, not the
        // network thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sending player there is no level to place into, and the packet is dropped.
            if (player == null) return;
            for (VoxelData v : packet.voxels) {
                BlockState state = parseState(v.state());
                // The position is anchor plus offset: anchor (10, 64, 10) with offset (1, -2, 0)
                // gives (11, 62, 10); a state that failed to parse leaves that voxel out.
                if (state != null) player.m_284548_().m_7731_(packet.anchor.m_7918_(v.x(), v.y(), v.z()), state, 3);
            }
        });
        // Marked handled at once; the placement itself happens later on the queued work.
        ctx.setPacketHandled(true);
    }

    /**
     * Reads "namespace:path[name=value,...]" back into its state; null when the block or a
     * property value is unknown.
     */
    public static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        // Everything before '[' is the block id, trimmed; an id that does not parse gives an empty
        // block and so null.
        ResourceLocation id = ResourceLocation.m_135820_((bracket < 0 ? text : text.substring(0, bracket)).trim());
        Optional<Block> block = id == null ? Optional.empty() : BuiltInRegistries.f_256975_.m_6612_(id);
        if (block.isEmpty()) return null;
        BlockState state = block.get().m_49966_();
        if (bracket < 0) return state;
        // Text with '[' but no ']' at the very end is rejected.
        if (!text.endsWith("]")) return null;
        String body = text.substring(bracket + 1, text.length() - 1);
        // Empty brackets such as "ns:block[]" give the block's default state.
        if (body.isBlank()) return state;
        for (String pair : body.split(",")) {
            // Split at the first '=' only; a pair without '=' rejects the whole text, so
            // "ns:block[a=1,b]" gives null.
            String[] kv = pair.split("=", 2);
            if (kv.length != 2) return null;
            state = withValue(state, kv[0].trim(), kv[1].trim());
            if (state == null) return null;
        }
        return state;
    }

    private static BlockState withValue(BlockState state, String name, String value) {
        // Linear search of the state's properties by name; a name the block lacks gives null.
        for (Property<?> p : state.m_61148_().keySet()) {
            if (p.m_61708_().equals(name)) return withValue(state, p, value);
        }
        return null;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String value) {
        Optional<T> v = p.m_6215_(value);
        // A value the property cannot parse gives null, which parseState turns into rejecting the
        // whole text.
        return v.isPresent() ? state.m_61124_(p, v.get()) : null;
    }
}
