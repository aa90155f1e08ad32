/*
 * Checks the car-model builders. Every car type must get a cached mesh, and reversed types must
 * reuse their forward type's mesh. A swept shell closed by end walls or by a nose surface must
 * enclose a watertight volume, and each wheelset's tread must sit centred on a fixed lateral
 * offset. closedVolume checks the mesh topology through rounded vertex keys and sums signed
 * tetrahedra through det.
 */
package fr.beltavan.rail.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.beltavan.rail.core.CarType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CarModelsTest {

    /** Demi-section fermée en bas (elle part de l'axe) avec des points alignés sur le flanc. */
    static final CarModels.Profile BOX = new CarModels.Profile(new double[][]{
            {0, 1}, {1.2, 1}, {1.4, 1.2}, {1.4, 2}, {1.4, 3}, {1.2, 3.5}, {0.6, 3.8}, {0, 3.9}}, 4);

    @Test
    void everyTypeGetsAModelAndRearTypesShareTheirForwardOne() {
        // Calling get twice must return the same instance, so models are built once per type and
        // then reused.
        for (CarType t : CarType.values()) {
            CarModel m = CarModels.get(t);
            assertTrue(m.quadCount() > 0, t + " sans géométrie");
            assertSame(m, CarModels.get(t));
            if (t.reversed) assertSame(CarModels.get(t.flipped()), m, t.name());
        }
    }

    @Test
    void sweptShellClosesWithItsEndsOrItsNose() {
        MeshBuilder mb = new MeshBuilder();
        // The shell runs from -5 to 5 and the walls sit at end * 5, so the solid is a straight
        // prism of length 10.
        CarModels.shell(mb, BOX, (x, y) -> 5, Atlas.ROOF, 1, 3, Atlas.ROOF, -5, 5, false, 2.4);
        for (int end : new int[]{1, -1}) CarModels.endWall(mb, BOX, end * 5, end, Atlas.ROOF);
        double area = 0;   // section complète : deux fois la demi-section
        // This is the shoelace sum over the open half-profile. The missing closing edge from (0,
        // 3.9) back to (0, 1) adds 0·1 − 0·3.9 = 0, because both points lie on the axis.
        for (int i = 0; i + 1 < BOX.pts().length; i++) {
            double[] a = BOX.pts()[i], b = BOX.pts()[i + 1];
            area += a[0] * b[1] - b[0] * a[1];
        }
        // The section area times a length of 10 gives the expected volume, and closedVolume also
        // fails if any edge is left unmatched.
        assertEquals(Math.abs(area) * 10, closedVolume(mb.build()), 1e-3);

        MeshBuilder nose = new MeshBuilder();
        // Only a lower bound is checked here: the nose front, closed by frontSurface with the same
        // function, must enclose more than the straight box of length 10.
        CarModels.shell2(nose, BOX, (x, y) -> 5 + 0.4 * (3.9 - y) - 0.3 * x * x, (x, y) -> -5, Atlas.ROOF, 1, 3,
                Atlas.ROOF, -5, 6, false, 2.4);
        CarModels.frontSurface(nose, BOX, (x, y) -> 5 + 0.4 * (3.9 - y) - 0.3 * x * x, 1, Atlas.ROOF, false, 0,
                1.4, 1, 3.9, 8);
        CarModels.endWall(nose, BOX, -5, -1, Atlas.ROOF);
        assertTrue(closedVolume(nose.build()) > Math.abs(area) * 10);
    }

    @Test
    void wheelsRollOnTheRails() {
        CarModels.BogieSpec b = new CarModels.BogieSpec(0.46f, 2.5f, 0.86f, false, true, false);
        // Both wheelset meshes and both sides are checked; s picks the side through the sign of x.
        for (float[] mesh : new float[][]{CarModels.wheelset(b), CarModels.wheelsetFar(b)}) {
            for (int s : new int[]{1, -1}) {
                double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;   // bande de roulement : rayon r
                for (int i = 0; i < mesh.length; i += MeshBuilder.STRIDE) {
                    // Tread vertices are those at distance r from the x axis (hypot of y and z)
                    // with s·x above 0.3, which keeps one wheel per pass.
                    if (s * mesh[i] > 0.3 && Math.abs(Math.hypot(mesh[i + 1], mesh[i + 2]) - b.r()) < 1e-4) {
                        lo = Math.min(lo, mesh[i]);
                        hi = Math.max(hi, mesh[i]);
                    }
                }
                assertEquals(s * 0.7534, (lo + hi) / 2, 1e-4);   // TrackMesh.RAIL_CENTER
            }
        }
    }

    /** Volume d'un maillage de quads : chaque arête doit border exactement deux faces (surface fermée)
     *  et les normales, tournées vers l'extérieur, donnent un volume positif. */
    static double closedVolume(float[] m) {
        Map<String, Integer> edges = new HashMap<>();
        double vol = 0;
        // Quads are runs of four vertices of STRIDE floats each, and the first three floats are
        // the position.
        for (int q = 0; q < m.length; q += 4 * MeshBuilder.STRIDE) {
            double[][] v = new double[4][];
            for (int k = 0; k < 4; k++) {
                int i = q + k * MeshBuilder.STRIDE;
                v[k] = new double[]{m[i], m[i + 1], m[i + 2]};
            }
            for (int k = 0; k < 4; k++) {
                String a = key(v[k]), b = key(v[(k + 1) % 4]);
                // Edges whose ends round to the same key are skipped as collapsed. Ordering the
                // pair makes A→B and B→A count as one edge.
                if (!a.equals(b)) edges.merge(a.compareTo(b) < 0 ? a + b : b + a, 1, Integer::sum);
            }
            // Each quad is split into triangles (0,1,2) and (0,2,3). det/6 is the signed volume of
            // the tetrahedron formed with the origin, and these add up to the enclosed volume when
            // the surface is closed and outward-facing.
            vol += (det(v[0], v[1], v[2]) + det(v[0], v[2], v[3])) / 6;
        }
        edges.forEach((e, n) -> assertEquals(2, n, "arête " + e));
        return vol;
    }

    /**
     * Rounding to 1e-4 lets vertices that differ only by float noise share a key; for example
     * 1.20001 becomes 12000.
     */
    static String key(double[] p) {
        return "(" + Math.round(p[0] * 1e4) + "," + Math.round(p[1] * 1e4) + "," + Math.round(p[2] * 1e4) + ")";
    }

    /**
     * This is the scalar triple product a · (b × c).
     */
    static double det(double[] a, double[] b, double[] c) {
        return a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0])
                + a[2] * (b[0] * c[1] - b[1] * c[0]);
    }
}
