/*
 * Drives the train motion step, train state and line and segment serialization as plain objects. A
 * line of eleven points 20 blocks apart along z, with a station at distance 150, is stepped one
 * tick at a time. Loops are capped by counters, so a train that never arrives fails the test
 * instead of hanging it. The last test round-trips state, line and segment through NBT save and
 * load and through a network buffer.
 */
package fr.beltavan.rail.core;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TrainMotionTest {

    /**
     * Motion parameters passed by position; only maxSpeed and dwellTicks are read by name below.
     */
    private static final TrainMotion.Params P = new TrainMotion.Params(0.8, 0.01, 0.02, 40, 0.5, 1.5, 0.02);

    /**
     * Points run from z 0.5 to 200.5 in steps of 20, and openEnd is set by the caller before the
     * station is added.
     */
    private static RailLine line(boolean openEnd) {
        RailLine l = new RailLine("l1", "");
        for (int z = 0; z <= 200; z += 20) l.addPoint(new Vec3(0.5, 64, z + 0.5));
        l.openEnd = openEnd;
        l.addStation("Nord", 150);
        return l;
    }

    @Test
    void trainStopsAtStationDwellsThenTurnsBackAtTheEnd() {
        RailLine l = line(false);
        TrainState t = new TrainState(1, "l1", "", new CarType[] {CarType.values()[0], CarType.values()[0]});
        t.phase = TrainState.Phase.RUNNING;
        TrainMotion.Event e = TrainMotion.Event.NONE;
        int n = 0;
        while (e != TrainMotion.Event.ARRIVED && n++ < 10000) e = TrainMotion.step(t, l, P);
        // The train stops exactly on the station position with zero speed.
        assertEquals(150, t.head, 1e-9);
        assertEquals(TrainState.Phase.DWELLING, t.phase);
        assertTrue(t.speed == 0);
        // dwellTicks - 1 quiet steps, then DEPARTED, so the train leaves on the dwellTicks-th step
        // after arriving.
        for (int i = 0; i < P.dwellTicks() - 1; i++) assertEquals(TrainMotion.Event.NONE, TrainMotion.step(t, l, P));
        assertEquals(TrainMotion.Event.DEPARTED, TrainMotion.step(t, l, P));

        // Ligne fermée : la rame s'arrête au bout, puis repart dans l'autre sens.
        while (TrainMotion.step(t, l, P) != TrainMotion.Event.ARRIVED && n++ < 20000) { }
        assertEquals(l.spline().length(), t.head, 1e-6);
        // After a full dwell at the end the direction becomes -1.
        for (int i = 0; i < P.dwellTicks(); i++) TrainMotion.step(t, l, P);
        assertEquals(-1, t.dir);
    }

    @Test
    void speedNeverExceedsTheLimitAndManualBrakingStops() {
        RailLine l = line(true);
        TrainState t = new TrainState(2, "l1", "", new CarType[] {CarType.values()[0]});
        t.phase = TrainState.Phase.MANUAL;
        t.notch = TrainState.NOTCH_MAX;
        t.head = 10;
        // Full notch for 150 steps starting at head 10; the limit must hold at every step, not
        // only at the end.
        for (int i = 0; i < 150; i++) {
            TrainMotion.step(t, l, P);
            assertTrue(t.speed <= P.maxSpeed() + 1e-9);
        }
        t.notch = TrainState.NOTCH_EMERGENCY;
        // Up to 100 steps under emergency braking; speed must reach exactly zero, never a negative
        // value.
        for (int i = 0; i < 100 && t.speed > 0; i++) TrainMotion.step(t, l, P);
        assertEquals(0, t.speed);
    }

    @Test
    void stateLineAndSegmentSurviveSaveAndNetwork() {
        TrainState t = new TrainState(7, "l1", "fr", new CarType[] {CarType.values()[1], CarType.values()[2]});
        t.head = 12.5;
        t.dir = -1;
        t.phase = TrainState.Phase.PARKED;
        t.home = new Vec3(1, 2, 3);
        t.itinerary.add("Nord");
        t.itinerary.add("Sud");
        t.leg = 1;
        // Save and load a copy; with leg 1 the destination is the second itinerary entry.
        TrainState u = TrainState.load(t.save());
        assertArrayEquals(t.cars, u.cars);
        assertEquals(t.head, u.head);
        assertEquals(-1, u.dir);
        assertEquals(TrainState.Phase.PARKED, u.phase);
        assertEquals(t.home, u.home);
        assertEquals("Sud", u.destination());

        RailLine l = line(true);
        RailLine fromNbt = RailLine.load(l.save());
        // The same buffer is reused below, so the segment is written after the line's bytes and
        // read after the line has been consumed.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        l.write(buf);
        RailLine fromNet = RailLine.read(buf);
        // The NBT copy and the network copy are held to the same points, stations and openEnd.
        for (RailLine r : new RailLine[] {fromNbt, fromNet}) {
            assertEquals(l.points, r.points);
            assertEquals(l.stations, r.stations);
            assertTrue(r.openEnd);
        }

        TrackSegment s = new TrackSegment(3, new Vec3(0, 64, 0), new Vec3(0, 64, 4), new Vec3(2, 65, 8),
                new Vec3(4, 66, 12), "minecraft:stone");
        s.write(buf);
        TrackSegment r = TrackSegment.read(buf);
        assertEquals(s.p2, r.p2);
        // The fill block id is checked only through NBT; the network copy is checked on p2 and
        // length.
        assertEquals("minecraft:stone", TrackSegment.load(s.save()).fill);
        assertEquals(s.length(), r.length(), 1e-9);
    }
}
