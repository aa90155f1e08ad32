package fr.beltavan.rail.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class TraceProfileTest {

    @Test
    void alignmentPutsAnArcAtEachBendAndJudgesIt() {
        List<double[]> pts = List.of(new double[] {0, 0}, new double[] {400, 0}, new double[] {400, 400});
        TraceAlignment.Result wide = TraceAlignment.build(pts, null, null, 30, 4);
        assertEquals(1, wide.curves().size());
        TraceAlignment.Curve c = wide.curves().get(0);
        assertEquals(90, c.deflectionDeg(), 1);
        assertFalse(wide.tight());
        // Les tangentes manquent de place : l'arc prend tout le tronçon (rayon 400, quart de cercle).
        assertEquals(400, c.radius(), 1e-6);
        assertEquals(200 * Math.PI, wide.length(), 1e-6);
        // Le même coude jugé avec un rayon minimal plus grand que possible.
        assertTrue(TraceAlignment.build(pts, null, null, 5000, 4).tight());
        // Points alignés : aucune courbe.
        assertTrue(TraceAlignment.build(List.of(new double[] {0, 0}, new double[] {50, 0}, new double[] {100, 0}),
                null, null, 30, 4).curves().isEmpty());
    }

    @Test
    void imposedHeadingsAreFollowed() {
        // Départ imposé à 10° du premier tronçon : le tracé part dans la direction exigée.
        double[] dir = {Math.cos(Math.toRadians(10)), Math.sin(Math.toRadians(10))};
        List<double[]> s = TraceAlignment.build(List.of(new double[] {0, 0}, new double[] {400, 0}), dir, null, 30, 4)
                .samples();
        assertEquals(10, Math.toDegrees(Math.atan2(s.get(1)[1], s.get(1)[0])), 1);
        // Point suivant droit derrière : demi-tour en boucle au rayon minimal, pas sur place.
        TraceAlignment.Result back = TfTrace.build(List.of(new double[] {0, 0}, new double[] {-100, 0}),
                new double[] {1, 0}, null, 30, 2);
        assertTrue(back.samples().stream().anyMatch(q -> Math.abs(q[1]) >= 60));
    }

    @Test
    void profileKeepsTheGradeAndTunnelsThroughAHill() {
        int n = 81;
        double[] s = new double[n], top = new double[n];
        int[] mode = new int[n];
        for (int i = 0; i < n; i++) {
            s[i] = i * 2;
            top[i] = 64 + (i > 20 && i < 60 ? 30 : 0);
        }
        ProfileOptimizer.Params p = new ProfileOptimizer.Params(0.04, false, 0, 20, 24, 0.5);
        ProfileOptimizer.Result r = ProfileOptimizer.solve(s, top, mode, 64, 64, p, 10);
        for (int i = 1; i < n; i++) assertTrue(Math.abs(r.y()[i] - r.y()[i - 1]) <= 0.04 * 2 + 1e-6);
        assertTrue(r.tunnel()[40]);
        assertFalse(r.tunnel()[5]);
        assertEquals(64, r.y()[0], 1e-6);
    }
}
