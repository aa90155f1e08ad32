/*
 * Synchronizes track segments with the route limits, either as a full replacement or as an
 * add-only or remove-only delta built by the three factories. Every message carries the limits, so
 * the receiver gets current limits with any change. The wire order is the full flag, the counted
 * segments, the removal ids, then the limits: three floats, the max fill as a varint and the fill
 * block as a string.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Synchronisation des segments de voie + limites du tracé.
 */
public record SegmentSyncPayload(boolean full, List<TrackSegment> add, int[] remove, TrackPlanner.Limits limits)
        implements CustomPacketPayload {

    public static final Type<SegmentSyncPayload> TYPE = new Type<>(PaxRail.id("segments"));
    public static final StreamCodec<FriendlyByteBuf, SegmentSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(SegmentSyncPayload::write, SegmentSyncPayload::read);

    /**
     * For a full sync the list is the complete set, and the removal array is empty rather than
     * null so that write can encode it.
     */
    public static SegmentSyncPayload full(List<TrackSegment> s, TrackPlanner.Limits l) {
        return new SegmentSyncPayload(true, s, new int[0], l);
    }

    public static SegmentSyncPayload add(List<TrackSegment> s, TrackPlanner.Limits l) {
        return new SegmentSyncPayload(false, s, new int[0], l);
    }

    /**
     * In a removal-only delta, List.of() gives an empty add list, which is encoded as a zero
     * count.
     */
    public static SegmentSyncPayload remove(int[] ids, TrackPlanner.Limits l) {
        return new SegmentSyncPayload(false, List.of(), ids, l);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(full);
        buf.writeVarInt(add.size());
        for (TrackSegment s : add) s.write(buf);
        buf.writeVarIntArray(remove);
        // Narrowing to float loses precision; for example 0.1 comes back as about 0.10000000149,
        // so the receiver's limits can differ slightly from the sender's doubles.
        buf.writeFloat((float) limits.maxLength());
        buf.writeFloat((float) limits.minRadius());
        buf.writeFloat((float) limits.maxGrade());
        buf.writeVarInt(limits.maxFill());
        buf.writeUtf(limits.fillBlock());
    }

    private static SegmentSyncPayload read(FriendlyByteBuf buf) {
        boolean full = buf.readBoolean();
        int n = buf.readVarInt();
        List<TrackSegment> add = new ArrayList<>(n);
        for (int i = 0; i < n; i++) add.add(TrackSegment.read(buf));
        int[] rem = buf.readVarIntArray();
        // Constructor arguments are evaluated left to right, matching write: maxLength, minRadius,
        // maxGrade, maxFill, fillBlock.
        TrackPlanner.Limits l = new TrackPlanner.Limits(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readVarInt(), buf.readUtf());
        return new SegmentSyncPayload(full, add, rem, l);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
