/*
 * Drives RoadLayout.compute on synthetic terrains and checks RoadDecals geometry. A straight 20 m
 * segment over a flat ground stub yields a Result whose column list and block counts are checked
 * against row-by-row arithmetic. Variants add hard blocks, a trench and a deep pit, or a ramp. The
 * decal tests sum polygon areas per kind and check that every vertex stays inside its own block
 * cell.
 */
package fr.beltavan.rail.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RoadLayoutTest {

    /** Route droite vers le sud, 20 m, chaussée au ras d'un sol plat (dessus du sol en y = -60). */
    private static final TrackSegment STRAIGHT = line(new Vec3(0.5, -60, 0.5), new Vec3(0.5, -60, 20.5));

    /**
     * Putting the inner points at one and two thirds keeps all four points on one straight line.
     */
    private static TrackSegment line(Vec3 a, Vec3 b) {
        return new TrackSegment(1, a, a.lerp(b, 1 / 3.0), a.lerp(b, 2 / 3.0), b);
    }

    /** Sol plein jusqu'en y = -61 ; {@code ground} donne le dessus du sol par colonne (z). */
    private static RoadLayout.Terrain terrain(java.util.function.IntUnaryOperator groundByZ, Set<Long> hard) {
        return new RoadLayout.Terrain() {
            @Override public RoadLayout.Kind kind(int x, int y, int z) {
                // Hard blocks are checked first, so they count even inside the ground. Otherwise a
                // block is solid at or below its column's ground height and free above it.
                if (hard.contains(BlockPos.asLong(x, y, z))) return RoadLayout.Kind.HARD;
                return y <= groundByZ.applyAsInt(z) ? RoadLayout.Kind.SOLID : RoadLayout.Kind.FREE;
            }
            @Override public boolean loaded(int x, int z) { return true; }
            @Override public int minY() { return -100; }
        };
    }

    private static final RoadLayout.Params P = new RoadLayout.Params(4, 12, 2);

    @Test
    void straightRoadColumnsAndCounts() {
        RoadLayout.Result r = RoadLayout.compute(terrain(z -> -61, Set.of()), STRAIGHT, RoadType.DEPARTEMENTALE, P);
        assertTrue(r.ok());
        // 21 rangées : 9 colonnes de chaussée (x -4..4) et 2 accotements (x ±5).
        assertEquals(21 * 11, r.cols().size());
        // 189 is 21 rows times the 9 carriageway columns.
        assertEquals(189, r.surface());
        assertEquals(42, r.fill()); // un bloc de remblai par accotement, rien sous la chaussée
        assertEquals(0, r.cut());
        // Bords pleins (x ±4) + axe discontinu par tronçons de 3 : 12 rangées peintes sur 21.
        assertEquals(42 + 12, r.white());
        assertEquals(0, r.yellow());
        assertEquals(14, r.paint());
        assertEquals(0, r.bridges());
        for (RoadLayout.Column c : r.cols()) {
            assertEquals(-60, c.base());
            // Only the outermost columns at x = ±5 are shoulders.
            assertEquals(Math.abs(c.x()) == 5, c.shoulder());
            assertFalse(c.axisX());
        }
        // Ordre de pose : abscisse croissante.
        for (int i = 1; i < r.cols().size(); i++)
            assertTrue(r.cols().get(i).along() >= r.cols().get(i - 1).along());
    }

    @Test
    void firstHardBlockInLayingOrderIsTheObstacle() {
        // Blocks at z = 15 and z = 12 both block the road. The one at z = 12 is reported because
        // columns are laid in increasing along order.
        Set<Long> hard = Set.of(BlockPos.asLong(-1, -59, 15), BlockPos.asLong(2, -58, 12),
                BlockPos.asLong(0, -55, 3)); // au-dessus de la hauteur dégagée : ignoré
        RoadLayout.Result r = RoadLayout.compute(terrain(z -> -61, hard), STRAIGHT, RoadType.DEPARTEMENTALE, P);
        assertFalse(r.ok());
        assertEquals(new BlockPos(2, -58, 12), r.obstacle());
    }

    @Test
    void trenchIsFilledAndDeepPitBecomesBridge() {
        // Tranchée de 3 sous les rangées 5 et 6, gouffre de 19 (au-delà des 12 de remblai) sous la rangée 10.
        RoadLayout.Result r = RoadLayout.compute(terrain(z -> z == 5 || z == 6 ? -65 : z == 10 ? -80 : -61,
                Set.of()), STRAIGHT, RoadType.DEPARTEMENTALE, P);
        // 18 rangées ordinaires : 2 accotements ; 2 rangées en tranchée : 11 × 3 + 2 accotements.
        assertEquals(18 * 2 + 2 * (11 * 3 + 2), r.fill());
        // 11 is one full row: 9 carriageway columns plus 2 shoulders.
        assertEquals(11, r.bridges());
        for (RoadLayout.Column c : r.cols()) assertEquals(c.z() == 10, c.bridge());
    }

    @Test
    void fillDepthStopsAtGroundOrGivesUp() {
        // Here the ground top equals z. The cases read the arguments as x, z, starting y and depth
        // limit: at z = 1 the search starting from y = 5 meets solid ground at y = 1.
        RoadLayout.Terrain t = terrain(z -> z, Set.of());
        assertEquals(0, RoadLayout.fillDepth(t, 0, 5, 5, 12)); // sol dès le départ
        assertEquals(4, RoadLayout.fillDepth(t, 0, 1, 5, 12)); // 5, 4, 3, 2 vides
        assertEquals(-1, RoadLayout.fillDepth(t, 0, -20, 5, 12)); // trop profond
        // The ground at -200 lies below minY (-100), so the search fails at the floor even though
        // the limit is 300.
        assertEquals(-1, RoadLayout.fillDepth(t, 0, -200, 5, 300)); // sous la cote basse
    }

    @Test
    void quantizeRoundsToTheNearestStep() {
        // Step 2 rounds to halves: 10.3 × 2 = 20.6 rounds to 21, giving 10.5; 10.2 gives 20.4 → 20
        // → 10.0; -0.26 gives -0.52 → -1 → -0.5. By default, 10.3 × 8 = 82.4 → 82 → 10.25.
        assertEquals(10.5, RoadLayout.quantize(10.3, 2));
        assertEquals(10.0, RoadLayout.quantize(10.2, 2));
        assertEquals(-0.5, RoadLayout.quantize(-0.26, 2));
        assertEquals(10.25, RoadLayout.quantize(10.3)); // pas fin par défaut : huitièmes
    }

    @Test
    void rampUsesHalfBlocksWithTwoSteps() {
        // The road rises 1 block over 16 m, and only the half-block tops -60, -59.5 and -59 may
        // appear.
        TrackSegment ramp = line(new Vec3(0.5, -60, 0.5), new Vec3(0.5, -59, 16.5));
        Set<Double> tops = new TreeSet<>();
        for (RoadLayout.Column c : RoadLayout.compute(terrain(z -> -61, Set.of()), ramp, RoadType.COMMUNALE, P).cols())
            if (!c.shoulder()) tops.add(c.topY());
        assertEquals(Set.of(-60.0, -59.5, -59.0), tops);
    }

    // ── Décalques ───────────────────────────────────────────────────────────

    private static double[] areas(List<RoadDecals.Poly> ps) {
        // There are six kinds, indexed by p.kind(). Each vertex must lie within its cell [cx,
        // cx+1] × [cz, cz+1], with a small tolerance.
        double[] a = new double[6];
        for (RoadDecals.Poly p : ps) {
            a[p.kind()] += RoadDecals.area(p.xs(), p.zs());
            for (int i = 0; i < p.xs().length; i++) {
                assertTrue(p.xs()[i] >= p.cx() - 1e-9 && p.xs()[i] <= p.cx() + 1 + 1e-9);
                assertTrue(p.zs()[i] >= p.cz() - 1e-9 && p.zs()[i] <= p.cz() + 1 + 1e-9);
            }
        }
        return a;
    }

    @Test
    void straightRoadDecalsCoverRibbonAndLines() {
        double[] a = areas(RoadDecals.build(STRAIGHT, RoadType.DEPARTEMENTALE, 0, 20, 0, false,
                (x, z, k) -> -60, 1, List.of()));
        assertEquals(20 * 9, a[0], 1e-6); // enrobé
        assertEquals(20 * 2, a[2], 1e-6); // accotements
        assertEquals(20 * 2 * 0.7, a[3], 1e-6); // herbe
        // Deux bords pleins + tirets de l'axe : [0,3], [6,9], [12,15], [18,20].
        assertEquals((2 * 20 + 11) * 0.16, a[4], 1e-6);
        // Kind 5 stays empty here. The junction test passes true in the same argument position,
        // and there kind 4 drops to zero instead.
        assertEquals(0, a[5]);
    }

    @Test
    void junctionTakesItsDiskOutOfTheRoadDecals() {
        RoadJunctions.Field f = new RoadJunctions.Field(new RoadJunctions.Road(1, STRAIGHT, RoadType.DEPARTEMENTALE));
        // The junction sits on the road axis at (0.5, 10.5). Its radius is set through j.r after
        // construction.
        RoadJunctions.Junction j = new RoadJunctions.Junction(RoadJunctions.Kind.T, List.of(f), 0.5, 10.5, -60, 3);
        j.r = 3;
        List<RoadDecals.Poly> ps = RoadDecals.build(STRAIGHT, RoadType.DEPARTEMENTALE, 0, 20, 0, true,
                (x, z, k) -> -60, 1, List.of(j));
        double[] a = areas(ps);
        // Expected area is 180 − 9π ≈ 151.7. The 0.3 tolerance absorbs the polygonal edge of the
        // disk.
        assertEquals(180 - Math.PI * 9, a[0], 0.3);
        assertEquals(0, a[4]); // en jaune, le blanc devient jaune
        for (RoadDecals.Poly p : ps)
            for (int i = 0; i < p.xs().length; i++)
                assertTrue(Math.hypot(p.xs()[i] - 0.5, p.zs()[i] - 10.5) > 3 - 1e-6);
    }

    @Test
    void cutKeepsTheNonNegativeSide() {
        // A unit square given as xs and zs. Keeping x − z ≥ 0 leaves the lower-right triangle, of
        // area 0.5, and a function negative everywhere leaves nothing, so cut returns null.
        double[][] sq = {{0, 1, 1, 0}, {0, 0, 1, 1}};
        double[][] tri = RoadDecals.cut(sq, (x, z) -> x - z);
        assertEquals(0.5, RoadDecals.area(tri[0], tri[1]), 1e-9);
        assertNull(RoadDecals.cut(sq, (x, z) -> -1));
    }
}
