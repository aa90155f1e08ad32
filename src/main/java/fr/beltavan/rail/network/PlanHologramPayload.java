/*
 * A server-to-client packet holding one player's plan route as a 3D hologram. It carries the
 * owner's UUID and name, a kind, an ok flag, an xyz int array and a byte array of marks. removal()
 * builds the message that clears an owner's hologram. ClientPlanHolos.onHologram applies both
 * kinds of message.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serveur -> clients : hologramme 3D du tracé d'un plan, ou son retrait
 *  (kind -1 et tableaux vides). */
public record PlanHologramPayload(UUID owner, String ownerName, int kind,
                                  boolean ok, int[] xyz, byte[] marks)
        implements CustomPacketPayload {

    public static final Type<PlanHologramPayload> TYPE =
        new Type<>(PaxRail.id("plan_hologram"));
    public static final StreamCodec<FriendlyByteBuf, PlanHologramPayload> STREAM_CODEC =
        StreamCodec.of((buf, p) -> {
            buf.writeUUID(p.owner);
            // The owner name is capped at 64 characters on both sides.
            buf.writeUtf(p.ownerName, 64);
            // A removal's kind of -1 is sent as 0; kind 2 is sent as 3.
            buf.writeVarInt(p.kind + 1);            // décalé pour transmettre -1
            buf.writeBoolean(p.ok);
            buf.writeVarIntArray(p.xyz);
            buf.writeByteArray(p.marks);
        }, buf -> new PlanHologramPayload(
            buf.readUUID(), buf.readUtf(64), buf.readVarInt() - 1, buf.readBoolean(),
            buf.readVarIntArray(60000),
            buf.readByteArray(20000)));

    /**
     * Only the owner UUID identifies which hologram to drop. The empty name, kind -1, false flag
     * and empty arrays carry nothing else.
     */
    public static PlanHologramPayload removal(UUID owner) {
        return new PlanHologramPayload(owner, "", -1, false, new int[0], new byte[0]);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
