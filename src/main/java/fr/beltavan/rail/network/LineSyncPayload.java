/*
 * A server-to-client update for one rail line, keyed by id. A null line means the line was
 * removed. write and read mirror each other field by field, and the client applies the result
 * through ClientRailData.onLine.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.RailLine;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Serveur -> clients : une ligne ferroviaire modifiée, ou son retrait
 *  (line == null). L'id est conservé à part : un retrait ne connaît pas la ligne.
 */
public record LineSyncPayload(String id, RailLine line) implements CustomPacketPayload {

    public static final Type<LineSyncPayload> TYPE =
        new Type<>(PaxRail.id("line"));
    public static final StreamCodec<FriendlyByteBuf, LineSyncPayload> STREAM_CODEC =
        StreamCodec.ofMember(LineSyncPayload::write, LineSyncPayload::read);

    /**
     * Builds the removal message, which sends only the id and a false flag.
     */
    public static LineSyncPayload removal(String id) { return new LineSyncPayload(id, null); }

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(id);
        // The presence flag tells read whether a RailLine body follows.
        buf.writeBoolean(line != null);
        if (line != null) line.write(buf);
    }

    private static LineSyncPayload read(FriendlyByteBuf buf) {
        String id = buf.readUtf();
        // The id is read before the flag, in the same order write used.
        return new LineSyncPayload(id, buf.readBoolean() ? RailLine.read(buf) : null);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
