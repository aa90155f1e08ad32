/*
 * A client-to-server packet carrying a route drawn on the map. It holds a confirm flag, a kind, an
 * int array of xz values, a byte array of spans and a no-tunnels flag. MapPlanner.handle processes
 * it and answers with MapPlanReplyPayload. The encoder and decoder must keep the same field order.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> serveur : plan tracé sur la carte ; le serveur répond par
 *  un {@link MapPlanReplyPayload}. */
public record MapPlanPayload(boolean confirm, int kind, int[] xz, byte[] spans,
                             boolean noTunnels)
        implements CustomPacketPayload {

    public static final Type<MapPlanPayload> TYPE =
        new Type<>(PaxRail.id("map_plan"));
    public static final StreamCodec<FriendlyByteBuf, MapPlanPayload> STREAM_CODEC =
        StreamCodec.of((buf, p) -> {
            buf.writeBoolean(p.confirm);
            // Kind 3 goes out as 4 and is read back as 3; -1 travels as 0, which a var-int can
            // carry in one byte.
            buf.writeVarInt(p.kind + 1);            // décalé pour transmettre -1
            buf.writeVarIntArray(p.xz);
            buf.writeByteArray(p.spans);
            buf.writeBoolean(p.noTunnels);
        }, buf -> new MapPlanPayload(
            buf.readBoolean(), buf.readVarInt() - 1,
            buf.readVarIntArray(130),
            buf.readByteArray(64),
            buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
