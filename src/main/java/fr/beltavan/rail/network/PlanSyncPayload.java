/*
 * Sends track-segment plans either as a full set or as a delta, made of a list of segments to add
 * and an int array to remove, plus a workRequired flag. write and read mirror each other field by
 * field: full flag, segment count, each segment, the remove array, then the flag.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.TrackSegment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sync des plans de voie à poser. */
public record PlanSyncPayload(boolean full, List<TrackSegment> add, int[] remove, boolean workRequired)
        implements CustomPacketPayload {

    public static final Type<PlanSyncPayload> TYPE = new Type<>(PaxRail.id("plans"));
    public static final StreamCodec<FriendlyByteBuf, PlanSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(PlanSyncPayload::write, PlanSyncPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeBoolean(full);
        // The count prefix tells read how many TrackSegment.read calls to make and lets it presize
        // the list. TrackSegment.write and read must consume the same bytes, or every later field
        // shifts.
        buf.writeVarInt(add.size());
        for (TrackSegment s : add) s.write(buf);
        buf.writeVarIntArray(remove);
        buf.writeBoolean(workRequired);
    }

    private static PlanSyncPayload read(FriendlyByteBuf buf) {
        boolean full = buf.readBoolean();
        int n = buf.readVarInt();
        List<TrackSegment> add = new ArrayList<>(n);
        for (int i = 0; i < n; i++) add.add(TrackSegment.read(buf));
        int[] rem = buf.readVarIntArray();
        // workRequired is read last because it is written after the array.
        return new PlanSyncPayload(full, add, rem, buf.readBoolean());
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
