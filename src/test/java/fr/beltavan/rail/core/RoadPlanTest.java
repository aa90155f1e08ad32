/*
 * Builds a RoadPlan with every saved field set away from its default and checks that save followed
 * by load reproduces them. The comparison uses a local assertSame that shadows JUnit's.
 */
package fr.beltavan.rail.core;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RoadPlanTest {

    private static RoadPlan sample() {
        TrackSegment s = new TrackSegment(7, new Vec3(0.5, 64, 0.5), new Vec3(4, 64, 10), new Vec3(9, 65, 20),
                new Vec3(12.5, 66, 30.5), "minecraft:dirt");
        RoadPlan p = new RoadPlan(s, RoadType.AUTOROUTE, "gaule");
        p.phase = 123.5;
        p.yellow = true;
        p.tunnel = true;
        p.steps = 8;
        p.done = 4.25;
        p.started = true;
        p.fromStart = false;
        p.bored = 11;
        p.boreStarted = true;
        p.boreFromStart = false;
        return p;
    }

    /**
     * Compares field by field, not by identity. Of the segment, only p2 and fill are checked.
     */
    private static void assertSame(RoadPlan a, RoadPlan b) {
        assertEquals(a.id(), b.id());
        assertEquals(a.seg.p2, b.seg.p2);
        assertEquals(a.seg.fill, b.seg.fill);
        assertEquals(a.type, b.type);
        assertEquals(a.nation, b.nation);
        assertEquals(a.phase, b.phase);
        assertEquals(a.yellow, b.yellow);
        assertEquals(a.tunnel, b.tunnel);
        assertEquals(a.steps, b.steps);
        assertEquals(a.done, b.done);
        assertEquals(a.started, b.started);
        assertEquals(a.fromStart, b.fromStart);
        assertEquals(a.bored, b.bored);
        assertEquals(a.boreStarted, b.boreStarted);
        assertEquals(a.boreFromStart, b.boreFromStart);
    }

    @Test
    void saveLoadRoundTrip() {
        RoadPlan p = sample();
        assertSame(p, RoadPlan.load(p.save()));
        // The loaded plan must still report that it needs boring.
        assertTrue(RoadPlan.load(p.save()).needsBoring());
    }
}
