/*
 * The server's answer to a map plan. It carries success and ordered flags, a message, an int path
 * and a byte array of marks, and the client handles it in MapPlanClient.onReply. The decoder
 * mirrors the encoder's field order and limits.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serveur -> client : réponse à un plan tracé sur la carte (message, tracé et marques). */
public record MapPlanReplyPayload(boolean ok, boolean ordered, String message,
                                  int[] path, byte[] marks)
        implements CustomPacketPayload {

    public static final Type<MapPlanReplyPayload> TYPE =
        new Type<>(PaxRail.id("map_plan_reply"));
    public static final StreamCodec<FriendlyByteBuf, MapPlanReplyPayload> STREAM_CODEC =
        StreamCodec.of((buf, p) -> {
            buf.writeBoolean(p.ok);
            buf.writeBoolean(p.ordered);
            // Both sides cap the message at 8192 characters, so a longer text fails to encode.
            buf.writeUtf(p.message, 8192);
            buf.writeVarIntArray(p.path);
            buf.writeByteArray(p.marks);
        }, buf -> new MapPlanReplyPayload(
            buf.readBoolean(), buf.readBoolean(),
            buf.readUtf(8192),
            buf.readVarIntArray(8192),
            buf.readByteArray(4096)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
