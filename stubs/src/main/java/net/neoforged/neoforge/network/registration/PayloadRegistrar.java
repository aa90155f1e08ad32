// Stand-in for the host (NeoForge), written from the mod's calls: declares payload types, their codecs and handlers.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    // The codec's buffer type is left open: the host's buffers are all ByteBufs, and codecs over a plain ByteBuf
    // (ByteBufCodecs) read the RegistryFriendlyByteBuf given to them here as well.
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(type, codec, handler, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<?, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.add(type, codec, handler, false);
        return this;
    }
}
