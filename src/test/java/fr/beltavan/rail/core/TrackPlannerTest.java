/*
 * Checks the track planner and track network as plain objects, with no running game. The
 * single-curve cases use the default limits and NetView.NONE, so no existing track can affect the
 * result. Other cases cover snapping a start onto an existing track end, splitting a long
 * curve-then-straight plan, and following a route through joined segments and a two-leg switch.
 * Each test builds its own TrackNet, so nothing is shared between tests. Rejections are matched by
 * message prefix, so rewording the planner's errors breaks these assertions.
 */
package fr.beltavan.rail.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TrackPlannerTest {

    /**
     * Shared default limits; the curve test reads maxLength and minRadius from them instead of
     * repeating fixed numbers.
     */
    private static final TrackPlanner.Limits LIM = TrackPlanner.Limits.DEFAULT;

    /**
     * Every call plans against an empty network view and passes the same 0 and false, so only the
     * anchor, heading and target vary.
     */
    private static TrackPlanner.Plan plan(Vec3 from, Vec3 dir, Vec3 to) {
        return TrackPlanner.plan(TrackPlanner.NetView.NONE, new TrackPlanner.Anchor(from, dir), to, 0, false, LIM);
    }

    @Test
    void planRespectsLengthRadiusAndGrade() {
        Vec3 o = new Vec3(0.5, 64, 0.5), south = new Vec3(0, 0, 1);
        // The target is 40 blocks straight ahead on the south heading, so no curve is needed and
        // the length is exactly 40.
        TrackPlanner.Plan ok = plan(o, south, new Vec3(0.5, 64, 40.5));
        assertTrue(ok.ok());
        assertEquals(40, ok.length(), 1e-6);

        // Examples of the same heading: 120 blocks ahead is expected to exceed the maximum length,
        // 12 across after only 6 ahead needs too small a radius, and a 10 block rise over 30 is a
        // grade of about 33 %.
        assertTrue(plan(o, south, new Vec3(0.5, 64, 120.5)).error().startsWith("Trop long"));
        assertTrue(plan(o, south, new Vec3(12.5, 64, 6.5)).error().startsWith("Virage trop serré"));
        assertTrue(plan(o, south, new Vec3(0.5, 74, 30.5)).error().startsWith("Trop raide"));
        // A target at negative z while heading +z lies behind the start, and the exact message is
        // checked.
        assertEquals("L'arrivée est derrière le départ", plan(o, south, new Vec3(0.5, 64, -20.5)).error());
        // A target one block ahead must fail; only ok() is checked, not the message.
        assertFalse(plan(o, south, new Vec3(0.5, 64, 1.5)).ok());
    }

    @Test
    void startSnapsToExistingTrackEnd() {
        TrackNet net = new TrackNet();
        // One segment from z 0.5 to 12.5 whose inner points lie on the line, so its far end is at
        // z 12.5.
        net.add(new TrackSegment(1, new Vec3(0.5, 64, 0.5), new Vec3(0.5, 64, 4), new Vec3(0.5, 64, 8),
                new Vec3(0.5, 64, 12.5)));
        // The probe at (1, 64, 13) is half a block from that end; the anchor must land exactly on
        // it and continue the segment's +z direction.
        TrackPlanner.Anchor a = TrackPlanner.start(net::endpointNear, new Vec3(1, 64, 13), 90);
        assertFalse(a.free());
        assertEquals(12.5, a.pos().z, 1e-9);
        // On repart dans le prolongement de la voie.
        assertEquals(1, a.dir().z, 1e-6);
        // Carte dézoomée (rayon de 20) : la voie d'une cellule entre deux sondes est trouvée.
        TrackNet far = new TrackNet();
        // The segment's nearer end at (-5, -5) is about 7.8 blocks from the probe at (0.5, 0.5),
        // inside the radius of 20.
        far.add(straight(2, -13, -13, -5, -5));
        assertNotNull(far.nearest2D(0.5, 0.5, 20));
        assertNotNull(far.endpointNear2D(0.5, 0.5, 20));
    }

    @Test
    void curveThenStraightSplitsLongStraights() {
        // The target is 60 across and 250 ahead, far more than one segment may span, so the
        // straight part has to be cut into several segments.
        TrackPlanner.Plan p = TrackPlanner.curveThenStraight(
                new TrackPlanner.Anchor(new Vec3(0.5, 64, 0.5), new Vec3(0, 0, 1)), new Vec3(60.5, 64, 250.5), LIM);
        assertTrue(p.ok(), p.error());
        assertTrue(p.parts().size() > 2);
        // Each part respects the length cap and the curve respects the minimum radius; 1e-6
        // absorbs rounding.
        for (TrackSegment s : p.parts()) assertTrue(s.length() <= LIM.maxLength() + 1e-6);
        assertTrue(p.radius() >= LIM.minRadius());
        // La chaîne est continue et finit sur la cible.
        for (int i = 1; i < p.parts().size(); i++)
            assertTrue(p.parts().get(i - 1).p3.distanceTo(p.parts().get(i).p0) < 1e-6);
        // Each part must start where the previous one ends, and the last must end on the target.
        assertTrue(p.parts().get(p.parts().size() - 1).p3.distanceTo(new Vec3(60.5, 64, 250.5)) < 1e-6);
    }

    /**
     * Places the inner points at one and two thirds along the line so the segment stays straight.
     */
    private static TrackSegment straight(int id, double x0, double z0, double x1, double z1) {
        Vec3 a = new Vec3(x0, 64, z0), b = new Vec3(x1, 64, z1);
        return new TrackSegment(id, a, a.lerp(b, 1 / 3.0), a.lerp(b, 2 / 3.0), b);
    }

    @Test
    void routeFollowsJoinedTrackAndSwitchesChooseTheBranch() {
        TrackNet net = new TrackNet();
        TrackSegment main = straight(1, 0.5, 0.5, 0.5, 20.5);
        net.add(main);
        net.add(straight(2, 0.5, 20.5, 0.5, 40.5));
        // Branche déviée au bout de la voie 2 : un aiguillage à deux branches.
        net.add(straight(3, 0.5, 40.5, 0.5, 60.5));
        // Track runs from z 0.5 to 40.5 in two pieces; at 40.5 it forks into a straight to z 60.5
        // and a curve to x 8.5.
        net.add(new TrackSegment(4, new Vec3(0.5, 64, 40.5), new Vec3(0.5, 64, 48), new Vec3(4, 64, 54),
                new Vec3(8.5, 64, 60.5)));

        // Probe within 2 blocks of the fork; the straight leg (id 3) is expected first because it
        // is more in line.
        TrackNet.Switch sw = net.switchNear(new Vec3(0.5, 64, 40.5), 2);
        assertNotNull(sw);
        assertEquals(2, sw.legs().size());
        assertEquals(3, sw.legs().get(0).seg().id, "la branche la plus axiale d'abord");

        // Without a chooser the route keeps the first leg and ends on the straight branch at z
        // 60.5.
        TrackNet.Route straightOn = net.route(main);
        List<Vec3> pts = straightOn.points();
        assertEquals(60.5, pts.get(pts.size() - 1).z, 1e-6);
        assertFalse(straightOn.openEnd());
        assertFalse(straightOn.openStart());

        // The chooser returns the last leg index, which is the curved segment 4, so the route ends
        // at x 8.5.
        TrackNet.Route diverted = net.route(main, (node, dir, legs) -> legs.size() - 1);
        Vec3 end = diverted.points().get(diverted.points().size() - 1);
        assertEquals(8.5, end.x, 1e-6);

        // With segment 4 gone only one leg leaves the node, so there is no switch there any more.
        net.remove(4);
        assertNull(net.switchNear(new Vec3(0.5, 64, 40.5), 2));
    }
}
