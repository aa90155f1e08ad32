/*
 * Sends road plans as a full set or as a delta, together with a second list of roads and the
 * laying limits: paver flag, maximum length, minimum radius and maximum grade. Both lists use the
 * RoadPlan encoding, each prefixed by its own count. read walks the fields in exactly the order
 * write emits them.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.RoadPlan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sync des plans de route + contraintes de pose. */
public record RoadSyncPayload(boolean full, List<RoadPlan> plans, int[] removePlans, List<RoadPlan> roads,
                              boolean paverRequired, double maxLength, double minRadius, double maxGrade)
        implements CustomPacketPayload {

    public static final Type<RoadSyncPayload> TYPE = new Type<>(PaxRail.id("roads"));
    public static final StreamCodec<FriendlyByteBuf, RoadSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(RoadSyncPayload::write, RoadSyncPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(full);
        buf.writeVarInt(plans.size());
        for (RoadPlan p : plans) p.write(buf);
        buf.writeVarIntArray(removePlans);
        // This second count tells read how many RoadPlan entries follow the removal array. An
        // empty list costs a single zero varint.
        buf.writeVarInt(roads.size());
        for (RoadPlan r : roads) r.write(buf);
        buf.writeBoolean(paverRequired);
        // The limits are sent as doubles here, while SegmentSyncPayload narrows its own limits to
        // float.
        buf.writeDouble(maxLength);
        buf.writeDouble(minRadius);
        buf.writeDouble(maxGrade);
    }

    private static RoadSyncPayload read(FriendlyByteBuf buf) {
        boolean full = buf.readBoolean();
        int n = buf.readVarInt();
        List<RoadPlan> plans = new ArrayList<>(n);
        for (int i = 0; i < n; i++) plans.add(RoadPlan.read(buf));
        int[] rem = buf.readVarIntArray();
        int m = buf.readVarInt();
        List<RoadPlan> roads = new ArrayList<>(m);
        for (int i = 0; i < m; i++) roads.add(RoadPlan.read(buf));
        // Java evaluates arguments left to right, so the four trailing reads take paverRequired,
        // maxLength, minRadius and maxGrade in the same order write emitted them.
        return new RoadSyncPayload(full, plans, rem, roads,
                buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
