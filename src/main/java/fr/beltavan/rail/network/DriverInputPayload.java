/*
 * Carries one driving command code from client to server. PaxNetwork sends PAVER_AUTO to the paver
 * the player rides and every other code to RailManager.driverInput.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> serveur : commande de conduite du joueur (train ou paveuse). */
public record DriverInputPayload(int action) implements CustomPacketPayload {

    /**
     * Codes 1 to 10, one per key action.
     */
    public static final int THROTTLE_UP = 1, THROTTLE_DOWN = 2, EMERGENCY = 3,
        REVERSE = 4, TOGGLE_AUTO = 5, HORN = 6, SWITCH_SEAT = 7, FIRE = 8,
        PAVER_AUTO = 9, ENGINE = 10;

    public static final Type<DriverInputPayload> TYPE = new Type<>(PaxRail.id("driver"));
    public static final StreamCodec<FriendlyByteBuf, DriverInputPayload> STREAM_CODEC =
        StreamCodec.ofMember((p, buf) -> buf.writeByte(p.action),
            buf -> new DriverInputPayload(buf.readByte()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
