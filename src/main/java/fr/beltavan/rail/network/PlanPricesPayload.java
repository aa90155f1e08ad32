/*
 * Carries three plan prices and three laying constraints as one network payload of six doubles.
 * The codec writes them in record-component order and reads them back in that same order, so
 * reordering one lambda means reordering the other.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Tarifs des plans + contraintes de pose. */
public record PlanPricesPayload(double rail, double road, double tunnel,
                                double maxLen, double railMinRadius, double roadMinRadius)
        implements CustomPacketPayload {

    /**
     * The type id is built through PaxRail.id; the same id has to be registered on both sides for
     * the payload to be routed.
     */
    public static final Type<PlanPricesPayload> TYPE =
            new Type<>(PaxRail.id("plan_prices"));
    public static final StreamCodec<FriendlyByteBuf, PlanPricesPayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeDouble(p.rail); buf.writeDouble(p.road); buf.writeDouble(p.tunnel);
                // Full doubles keep the values exact, whereas SegmentSyncPayload and
                // TrainSyncPayload narrow theirs to float.
                buf.writeDouble(p.maxLen); buf.writeDouble(p.railMinRadius); buf.writeDouble(p.roadMinRadius);
            }, buf -> new PlanPricesPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
