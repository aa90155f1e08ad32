/*
 * Snapshots one train's state and motion parameters for the network. of builds the payload from a
 * TrainState and the codec writes it compactly. On receipt, toState creates a fresh state, or
 * applyTo updates an existing one. The phase travels as its enum ordinal and the cars as
 * TrainState.toBytes output, so both ends need the same Phase order and car encoding.
 */
package fr.beltavan.rail.network;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.TrainMotion;
import fr.beltavan.rail.core.TrainState;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** État d'un train et ses paramètres de marche. */
public record TrainSyncPayload(int trainId, String lineId, String nation, byte[] cars,
                               double head, double speed, int dir, int phase, int timer, int notch,
                               TrainMotion.Params params)
        implements CustomPacketPayload {

    public static final Type<TrainSyncPayload> TYPE = new Type<>(PaxRail.id("train"));
    public static final StreamCodec<FriendlyByteBuf, TrainSyncPayload> STREAM_CODEC =
            StreamCodec.ofMember(TrainSyncPayload::write, TrainSyncPayload::read);

    public static TrainSyncPayload of(TrainState t, TrainMotion.Params p) {
        // phase.ordinal() ties the wire value to the declaration order of TrainState.Phase, and
        // applyTo maps it back through values().
        return new TrainSyncPayload(t.id, t.lineId, t.nation, TrainState.toBytes(t.cars),
                t.head, t.speed, t.dir, t.phase.ordinal(), t.timer, t.notch, p);
    }

    /** Construit un nouvel état à partir du paquet. */
    public TrainState toState() {
        // The cars are decoded here, so when applyTo runs next it finds equal lengths and keeps
        // them.
        TrainState s = new TrainState(trainId, lineId, nation, TrainState.fromBytes(cars));
        applyTo(s);
        return s;
    }

    /** Met à jour un état existant ; les voitures ne sont relues que si leur nombre change. */
    public void applyTo(TrainState s) {
        s.head = head;
        s.speed = speed;
        s.dir = dir;
        s.timer = timer;
        s.notch = notch;
        if (s.cars.length != cars.length) s.cars = TrainState.fromBytes(cars);
        // An ordinal outside the Phase range throws ArrayIndexOutOfBoundsException here, after the
        // other fields have already been assigned.
        s.phase = TrainState.Phase.values()[phase];
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(trainId);
        buf.writeUtf(lineId);
        buf.writeUtf(nation);
        buf.writeByteArray(cars);
        buf.writeDouble(head);
        // head stays a double while speed is narrowed to float, so the position keeps full
        // precision.
        buf.writeFloat((float) speed);
        // writeByte keeps only the low 8 bits and readByte sign-extends them, so dir, phase and
        // notch round-trip only within -128..127; for example, a dir of -1 comes back as -1.
        buf.writeByte(dir);
        buf.writeByte(phase);
        buf.writeVarInt(timer);
        buf.writeByte(notch);
        buf.writeFloat((float) params.maxSpeed());
        buf.writeFloat((float) params.accel());
        buf.writeFloat((float) params.decel());
        // dwellTicks is the only integer parameter and is sent as a varint between floats, so read
        // must fetch it at the same position.
        buf.writeVarInt(params.dwellTicks());
        buf.writeFloat((float) params.gap());
        buf.writeFloat((float) params.maxSpeedHs());
        buf.writeFloat((float) params.accelHs());
    }

    private static TrainSyncPayload read(FriendlyByteBuf buf) {
        // The argument order follows write exactly, so a new field must go at the same position in
        // both methods.
        return new TrainSyncPayload(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readByteArray(),
                buf.readDouble(), buf.readFloat(), buf.readByte(), buf.readByte(), buf.readVarInt(),
                buf.readByte(),
                new TrainMotion.Params(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
