/*
 * A client-to-server packet that carries one workshop recipe index. A negative value asks for
 * cancellation. PaxNetwork delivers it to the block entity behind the player's open workshop menu.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> serveur : choix d'une recette de l'atelier (négatif = annulation). */
public record AtelierActionPayload(int recipe) implements CustomPacketPayload {

    public static final Type<AtelierActionPayload> TYPE =
        new Type<>(PaxRail.id("atelier"));
    public static final StreamCodec<ByteBuf, AtelierActionPayload> STREAM_CODEC =
        ByteBufCodecs.VAR_INT.map(AtelierActionPayload::new, AtelierActionPayload::recipe);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
