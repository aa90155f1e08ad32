/*
 * Builds the mesh of a small tunnel-boring rail vehicle from hand-placed primitives: a chassis, an
 * arched shield closed by a rear bulkhead, a cutter head, an erector, an extraction screw, a roof
 * conveyor, a glazed cab and bogies. borer fills the meshes handed out by a CarModel.Kit and
 * returns the kit's finished model. arcShell and bulkhead generate the curved shield surfaces
 * around the shared centre height CY. The front is toward +z, where the cutter head sits. Each
 * push must be matched by a pop before the next independent part.
 */
package fr.beltavan.rail.client.model;

import java.util.Random;

/** Petit tunnelier : bouclier avant à disque de coupe tournant, convoyeur de marinage et cabine. */
final class TunnelModels {

    // Géométrie du bouclier (coordonnées véhicule x=latéral, y=vertical, z=long).
    static final double END = 8.2, DECK = 1.3, CY = 2.9, R_SHIELD = 3.1, R_CUT = 3.0,
            Y_CUT = 1.15;

    /**
     * A private constructor with no instances; all members are static.
     */
    private TunnelModels() {}

    static CarModel borer() {
        CarModel m = new CarModel(5.6f, 0.46f);
        CarModel.Kit k = new CarModel.Kit(m);
        var far = k.body(0);
        var near = k.body(1);
        var in = k.body(2);

        // === CHÂSSIS ===
        var Y = Atlas.WORK_YELLOW;
        // The main deck runs from z -8 to 3, and its top at DECK is the floor height reused by the
        // posts, frames and cab below.
        far.box(-1.35, 0.92, -7.999999999999999, 1.35, DECK, 3.0, Atlas.UNDER, Atlas.WALKWAY, Y, Y, Y, Y);
        far.box(-0.3, 0.7, -7.699999999999999, 0.3, 0.92, 2.8, new float[][] {Atlas.DARKMETAL});
        for (double z : new double[] {-5.6, 5.6}) {
            far.box(-1.3, 0.86, z - 0.32, 1.3, 1.18, z + 0.32, new float[][] {Atlas.DARKMETAL});
        }
        near.box(-1.36, 1.1, -7.999999999999999, -1.3, DECK, 3.0, new float[][] {Atlas.HAZARD});
        near.box(1.3, 1.1, -7.999999999999999, 1.36, DECK, 3.0, new float[][] {Atlas.HAZARD});
        // attelage arrière + tampons
        far.box(-0.18, 0.86, -8.899999999999999, 0.18, 1.12, -7.999999999999999, new float[][] {Atlas.DARKMETAL});
        // s = 1 and -1 mirror each part to both sides, so one body of code draws both buffers.
        for (int s : new int[] {1, -1}) {
            far.cylinder(MeshBuilder.p(s * 0.88, 1.02, -7.999999999999999),
                    MeshBuilder.p(s * 0.88, 1.02, -8.649999999999999), 0.16, 10, Atlas.METAL, Atlas.DARKMETAL);
            near.cylinder(MeshBuilder.p(s * 0.88, 1.02, -8.649999999999999), MeshBuilder.p(s * 0.88, 1.02, -8.75),
                    0.24, 12, Atlas.DARKMETAL, Atlas.METAL);
        }

        // === BOUCLIER : coque en arc, bandes et cloison arrière ===
        double phiP = Math.asin(-0.564516129032258);
        // phiP comes from sin(phiP) = (Y_CUT - CY) / R_SHIELD = -1.75 / 3.1, about -0.60 rad. So
        // an arc from phiP to pi - phiP ends exactly at height Y_CUT on both sides.
        arcShell(far, R_SHIELD, phiP, 2.85, 7.55, Atlas.TBM_SHIELD);
        // The bands use radii of 3.13 and 3.14, slightly above the 3.1 shell, so they sit just
        // outside it rather than on the same surface.
        arcShell(near, 3.13, phiP, 6.95, 7.5, Atlas.HAZARD);
        arcShell(near, 3.14, phiP, 2.85, 3.15, Atlas.DARKMETAL);
        // This slab fills the shield floor across the full width between the arc ends. Its top at
        // Y_CUT meets their lower edge.
        far.box(-R_SHIELD * Math.cos(phiP), 1.0499999999999998, 2.85, R_SHIELD * Math.cos(phiP), Y_CUT,
                7.55, new float[][] {Atlas.DARKMETAL});
        // The bulkhead uses the same radius and start angle as the shell, so its rim matches the
        // shell's rear edge at z 2.85.
        bulkhead(far, R_SHIELD, phiP, 2.85, Atlas.DARKMETAL);
        for (int s : new int[] {1, -1}) {
            // 0.14516... is 0.45 / 3.1, so x0 is the shell's x at height CY + 0.45, pushed 0.01
            // outward so the logo plate clears the surface.
            double x0 = s * (R_SHIELD * Math.cos(Math.asin(0.14516129032258066)) + 0.01);
            // For s = -1 the two x values swap order; min and max keep the lower corner first. The
            // same pattern recurs below.
            near.box(Math.min(x0, x0 + s * 0.02), 2.75, 3.6, Math.max(x0, x0 + s * 0.02), 3.65,
                    6.6, null, null, null, null,
                    s < 0 ? Atlas.TBM_LOGO : null, s > 0 ? Atlas.TBM_LOGO : null); // logo sur la face extérieure
            // barreaux sur le dessus du bouclier
            for (double z = 3.4; z <= 7.0; z += 0.4) {
                // 8.17 is 3.1² - 1.2², so CY + sqrt(8.17) is the shell's top at x = ±1.2, where
                // the rungs stand.
                near.rod(s * 1.2, CY + Math.sqrt(8.170000000000002) - 0.04, z,
                        s * 1.2, CY + Math.sqrt(8.170000000000002) + 0.1, z, 0.04,
                        Atlas.DARKMETAL);
            }
            // phare latéral avant (support, boîtier, lentille)
            double pyD = 1.5499999999999998, pxD = Math.sqrt(9.610000000000001 - (pyD - CY) * (pyD - CY));
            // 9.61 is R_SHIELD², so pxD is the shell's x at the lamp height pyD, about 2.88. The
            // bracket starts just inside the shell there.
            near.box(Math.min(s * (pxD - 0.12), s * (pxD + 0.3)), pyD - 0.16, 6.7,
                    Math.max(s * (pxD - 0.12), s * (pxD + 0.3)), pyD + 0.16, 7.2, new float[][] {Atlas.DARKMETAL});
            near.box(Math.min(s * (pxD + 0.04), s * (pxD + 0.3)), pyD - 0.13, 7.2,
                    Math.max(s * (pxD + 0.04), s * (pxD + 0.3)), pyD + 0.13, 7.3, new float[][] {Atlas.BLACK});
            var laN = new MeshBuilder();
            laN.box(Math.min(s * (pxD + 0.07), s * (pxD + 0.27)), pyD - 0.1, 7.3,
                    Math.max(s * (pxD + 0.07), s * (pxD + 0.27)), pyD + 0.1, 7.33, new float[][] {Atlas.LENS});
            k.lamp(laN, 1, true);
        }
        // couronne de goujons chromés au bord avant du bouclier
        for (int i = 0; i < 10; i++) {
            // Each stud's angle is the centre of one of ten equal slices of the arc from phiP to
            // pi - phiP, so no stud sits on an arc end.
            double a = phiP + (Math.PI - 2 * phiP) * (i + 0.5) / 10;
            near.cylinder(MeshBuilder.p(Math.cos(a) * 2.9, CY + Math.sin(a) * 2.9, 7.55),
                    MeshBuilder.p(Math.cos(a) * 2.9, CY + Math.sin(a) * 2.9, 7.68),
                    0.07, 6, Atlas.PAVER_CHROME, Atlas.DARKMETAL);
        }

        // === TÊTE DE COUPE : disque tournant, bras, molettes et racleurs ===
        var cut = new MeshBuilder();
        // All cutter-head parts are built about the point x = 0, y = CY. That is the point passed
        // to k.roll below.
        cut.cone(MeshBuilder.p(0, CY, 7.58), MeshBuilder.p(0, CY, 7.98), R_CUT, R_CUT, 40,
                Atlas.PAVER_RED, Atlas.DARKMETAL, Atlas.TBM_CUTTER);
        for (int b = 0; b < 6; b++) { // six bras radiants portant les molettes
            // rotZ takes degrees here: six arms at 60° steps, each drawn along local +y.
            cut.push().translate(0, CY, 7.98).rotZ(b * 60);
            cut.box(-0.15, 0.42, 0, 0.15, 2.9, 0.16, new float[][] {Atlas.PAVER_RED});
            for (double r = 0.65; r <= 2.8; r += 0.42) {
                // This gives six cutters per arm, at r = 0.65 to 2.75. Odd arms are shifted 0.2
                // outward, so neighbouring arms cut between each other's tracks.
                cut.cylX(0, r + (b % 2) * 0.2, 0.22, 0.14, 0.09, 10, Atlas.SILVER, Atlas.DARKMETAL);
            }
            cut.box(-0.32, 2.84, -0.05, 0.32, 3.02, 0.14, new float[][] {Atlas.DARKMETAL});
            cut.pop();
        }
        // anneau de racleurs sur le pourtour
        for (int p = 0; p < 12; p++) {
            // Twelve scrapers at 30° steps, offset 15° so they fall between the arms.
            cut.push().translate(0, CY, 7.82).rotZ(p * 30 + 15);
            cut.cylZ(0, 3.02, 0, 0.09, 0.18, 8, Atlas.SILVER, Atlas.DARKMETAL);
            cut.pop();
        }
        cut.cone(MeshBuilder.p(0, CY, 7.98), MeshBuilder.p(0, CY, 8.45), 0.42, 0.06, 12,
                Atlas.SILVER, Atlas.DARKMETAL, Atlas.SILVER); // pointe de centrage
        k.roll(cut, 0, CY);
        // vérins de poussée derrière la cloison
        for (int s = 0; s < 8; s++) {
            double a = Math.toRadians(s * 45 + 22.5);
            double hx = Math.cos(a) * 1.95, hy = CY + Math.sin(a) * 1.95;
            // Jacks whose height falls below 1.6 are skipped. Of the eight at 22.5° + 45°·s, the
            // two at 247.5° and 292.5° (hy about 1.10) drop out, leaving six.
            if (hy < 1.6) continue;
            near.cylinder(MeshBuilder.p(hx, hy, 2.85), MeshBuilder.p(hx, hy, 2.25),
                    0.13, 10, Y, Atlas.DARKMETAL);
            near.cylinder(MeshBuilder.p(hx, hy, 2.25), MeshBuilder.p(hx, hy, 1.55),
                    0.07, 8, Atlas.PAVER_CHROME, Atlas.DARKMETAL);
        }
        // anneau de l'érecteur
        for (int b = 0; b < 20; b++) {
            double a = Math.toRadians(b * 18);
            // The test uses the same angle the block ends up at, since rotZ(b·18 - 90) turns local
            // +y to b·18°. Example: b = 13 (234°) gives about 1.16 and is skipped; b = 12 gives
            // about 1.64 and is kept. Five blocks near the bottom are dropped.
            if (CY + Math.sin(a) * 2.15 < 1.45) continue;
            far.push().translate(0, CY, 1.4).rotZ(b * 18 - 90);
            far.box(-0.36, 2.0, -0.15, 0.36, 2.3, 0.15, new float[][] {Atlas.DARKMETAL});
            far.pop();
        }

        // === ÉRECTEUR : voussoirs en cours de pose sur leur bras ===
        near.push().translate(0, CY, 1.4);
        // Five segments fan over -18° to 18° around that pivot.
        for (int a = -2; a <= 2; a++) {
            near.push().rotZ(a * 9);
            near.box(-0.2, 1.62, -0.55, 0.2, 1.92, 0.55, new float[][] {Atlas.TBM_SEGMENT});
            near.pop();
        }
        near.box(-0.12, 0.2, -0.12, 0.12, 1.62, 0.12, new float[][] {Y}); // bras de l'érecteur
        near.pop();
        // vis d'extraction inclinée
        far.cylinder(MeshBuilder.p(0, 1.75, 3.2), MeshBuilder.p(0, 3.55, -1.0),
                0.34, 12, Atlas.GRAPHITE, Atlas.DARKMETAL);
        for (double f = 0.08; f < 0.95; f += 0.11) { // spires le long de la vis
            // -4.2 and 1.8 are the z and y spans of the screw axis from (1.75, 3.2) to (3.55,
            // -1.0), so f places each flight on that axis. f runs from 0.08 to 0.85, giving eight
            // flights.
            double z = 3.2 + -4.2 * f, y = 1.75 + 1.7999999999999998 * f, rr = 0.4;
            near.cylinder(MeshBuilder.p(0, y, z + 0.04), MeshBuilder.p(0, y + 0.02, z - 0.04),
                    rr, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        }
        // trémie de déversement en haut de la vis
        far.box(-0.42, 3.35, -1.6, 0.42, 3.95, -0.8,
                Y, Y, Atlas.PAVER_LOUVRE, Y, Y, Y);
        // convoyeur à bande sur le toit
        far.box(-0.45, 3.7, -7.799999999999999, 0.45, 3.86, -0.9, Atlas.DARKMETAL, Atlas.PAVER_CONVEYOR,
                Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.DARKMETAL);
        // tas de déblais sur la bande (graine fixe : même forme à chaque construction)
        var hr = new Random(16);
        // Each heap draws two values, in order, from the fixed seed. Any added or reordered draw
        // changes every later heap. z from -7.4 in 0.55 steps gives twelve heaps.
        for (double z = -7.3999999999999995; z < -1.2; z += 0.55) {
            double len = 0.1 + hr.nextDouble() * 0.14, off = 0.18 + hr.nextDouble() * 0.12;
            near.box(-off, 3.86, z - 0.2, off, 3.86 + len, z + 0.2, new float[][] {Atlas.FRAME});
        }
        // Rollers at -7.5, -6.2, -4.9, -3.6 and -2.3; the next step (-1.0) passes -1.2 and stops
        // the loop.
        for (double z = -7.499999999999999; z <= -1.2; z += 1.3) { // rouleaux du convoyeur
            near.cylX(0, 3.66, z, 0.07, 0.96, 8, Atlas.METAL, Atlas.DARKMETAL);
        }
        // portiques porteurs du convoyeur
        for (double z : new double[] {0.6, -2.9, -7.749999999999999}) {
            for (int s : new int[] {1, -1}) {
                far.box(Math.min(s * 1.28, s * 1.4), DECK, z - 0.1, Math.max(s * 1.28, s * 1.4), 4.1,
                        z + 0.1, new float[][] {Y});
            }
            far.box(-1.4, 3.92, z - 0.12, 1.4, 4.1, z + 0.12, new float[][] {Y});
        }
        // longerons hauts + garde-corps de la passerelle
        for (int s : new int[] {1, -1}) {
            far.box(Math.min(s * 1.28, s * 1.42), 3.95, -7.85, Math.max(s * 1.28, s * 1.42),
                    4.08, 0.7, new float[][] {Y});
            // Posts every 1.2 from -7.6 up to 2.0: nine per side, under the two rails drawn just
            // after.
            for (double z = -7.6; z < 2.6; z += 1.2) {
                near.rod(s * 1.33, DECK, z, s * 1.33, 2.3, z, 0.025, Y);
            }
            near.rod(s * 1.33, 2.3, -7.6, s * 1.33, 2.3, 2.4, 0.03, Y);
            near.rod(s * 1.33, 1.8, -7.6, s * 1.33, 1.8, 2.4, 0.025, Y);
        }
        // réservoir sur son berceau
        far.cylZ(0.88, 1.75, -1.45, 0.42, 2.3, 14, Atlas.TANK_WHITE, Atlas.METAL);
        near.box(0.70, DECK, -2.4, 1.06, 1.42, -0.5, new float[][] {Atlas.DARKMETAL});
        // pile de voussoirs en attente
        for (int p = 0; p < 3; p++) {
            far.box(-1.22, 1.35 + p * 0.34, -2.3, -0.30, 1.6600000000000001 + p * 0.34, -0.6,
                    new float[][] {Atlas.TBM_SEGMENT});
        }
        // bloc arrière ventilé
        far.box(-1.2, DECK, -7.699999999999999, 1.2, 2.55, -6.65, Y, Y, Atlas.PAVER_LOUVRE, Y, Atlas.PAVER_LOUVRE, Atlas.PAVER_LOUVRE);
        near.box(-1.21, 2.3, -7.699999999999999, 1.21, 2.55, -6.65, new float[][] {Atlas.HAZARD});

        // === FEUX arrière ===
        for (int s : new int[] {1, -1}) {
            var lb = new MeshBuilder();
            lb.box(Math.min(s * 0.95, s * 1.18), 1.0, -8.219999999999999, Math.max(s * 0.95, s * 1.18), 1.20, -7.999999999999999,
                    new float[][] {Atlas.LENS});
            k.lamp(lb, -1, false);
        }
        // flexibles vers la cloison du bouclier
        for (int st = 0; st < 4; st++) {
            near.rod(-0.9 + st * 0.6, 1.4000000000000001, 2.0, -0.7 + st * 0.5, 1.7999999999999998, 2.9, 0.06, Atlas.PAVER_HOSE);
        }

        // === CABINE vitrée ===
        double cz0 = -6.45, cz1 = -3.25, ct = 3.45;
        far.box(-1.25, DECK, cz0, 1.25, 2.25, cz1, new float[][] {Y});
        far.box(-1.25, ct - 0.12, cz0, 1.25, ct, cz1, new float[][] {Y});
        for (int s : new int[] {1, -1}) {
            // Corner pillars at both ends of each side, 0.12 deep, frame the side glass, which
            // fills the gap between them.
            far.box(Math.min(s * 1.18, s * 1.25), 2.25, cz0, Math.max(s * 1.18, s * 1.25), ct - 0.12, cz0 + 0.12,
                    new float[][] {Y});
            far.box(Math.min(s * 1.18, s * 1.25), 2.25, cz1 - 0.12, Math.max(s * 1.18, s * 1.25), ct - 0.12, cz1,
                    new float[][] {Y});
            far.box(Math.min(s * 1.2, s * 1.23), 2.25, cz0 + 0.12, Math.max(s * 1.2, s * 1.23), ct - 0.12, cz1 - 0.12,
                    new float[][] {Atlas.PAVER_GLASS});
        }
        far.box(-1.18, 2.25, cz1 - 0.05, 1.18, ct - 0.12, cz1 - 0.02, new float[][] {Atlas.PAVER_GLASS});
        far.box(-1.18, 2.25, cz0 + 0.02, 1.18, ct - 0.12, cz0 + 0.05, new float[][] {Atlas.PAVER_GLASS});
        in.box(-1.18, DECK, cz0 + 0.05, 1.18, 1.62, cz1 - 0.05, Atlas.DARKMETAL, Atlas.PAVER_CHECKER, null, null, null, null); // plancher
        // pupitre de conduite
        in.box(-1.1, 1.62, cz1 - 0.75, 1.1, 2.45, cz1 - 0.12, new float[][] {Atlas.DARKMETAL});
        var scr = k.glow(2);
        for (int s : new int[] {1, -1}) {
            // Each screen is moved to its own place and tilted -25° about x, then popped so the
            // next side starts from the untransformed builder.
            scr.push().translate(s * 0.55, 2.62, cz1 - 0.42).rotX(-25); // écrans inclinés
            scr.box(-0.38, -0.2, -0.02, 0.38, 0.2, 0.02,
                    null, null, Atlas.PAVER_SCREEN, null, null, null);
            scr.pop();
            // sièges
            in.box(s * 0.55 - 0.26, 1.62, -4.95, s * 0.55 + 0.26, 2.05, -4.45, new float[][] {Atlas.SEAT});
            in.box(s * 0.55 - 0.26, 2.05, -5.10, s * 0.55 + 0.26, 2.85, -4.95, new float[][] {Atlas.SEAT_BACK});
        }
        // gyrophare sur le toit de la cabine
        near.box(-0.22, ct, -5.0, 0.22, ct + 0.1, -4.6, new float[][] {Atlas.DARKMETAL});
        k.glow(0).cylY(0, ct + 0.22, -4.8, 0.12, 0.22, 10, Atlas.BEACON, Atlas.BEACON);

        // === BOGIES ===
        var bSpec = new CarModels.BogieSpec(0.46f, 1.8f, 0.82f, false, false, true);
        // The bogie meshes are kept apart from the body and are given to finish at the end.
        var bFar = new MeshBuilder();
        var bNear = new MeshBuilder();
        CarModels.bogie(bSpec, bFar, bNear);
        // One wheelset mesh pair is built once and reused for all four axles: bi = ±1 with bx =
        // ±0.9.
        float[] bws = CarModels.wheelset(bSpec);
        float[] bwf = CarModels.wheelsetFar(bSpec);
        for (int bi : new int[] {1, -1}) {
            for (float bx : new float[] {-0.9f, 0.9f}) {
                k.wheelset(bws, bwf, bi, bSpec.r(), bx);
            }
        }
        return k.finish(bFar, bNear);
    }

    /** Coquille d'arc autour de l'axe z (y = CY + r·sin φ), tuiles planes le long des
     *  cordes (leurs tranches forment les angles du galbe). */
    static void arcShell(MeshBuilder mb, double r, double p0, double z0, double z1, float[] tex) {
        // 32 flat tiles approximate the curve. With p0 about -0.60, the arc spans about 4.34 rad,
        // so each tile covers about 0.136 rad.
        int N = 32;
        for (int i = 0; i < N; i++) {
            // The arc runs from p0 to pi - p0, symmetric about the vertical through x = 0.
            double a = p0 + (Math.PI - 2 * p0) * i / N, b = p0 + (Math.PI - 2 * p0) * (i + 1) / N;
            float[] a0 = MeshBuilder.p(Math.cos(a) * r, CY + Math.sin(a) * r, z0),
                    b0 = MeshBuilder.p(Math.cos(b) * r, CY + Math.sin(b) * r, z0),
                    a1 = MeshBuilder.p(Math.cos(a) * r, CY + Math.sin(a) * r, z1),
                    b1 = MeshBuilder.p(Math.cos(b) * r, CY + Math.sin(b) * r, z1);
            // The normal points radially outward at the tile's mid-angle, with no z part, so each
            // tile shades as one flat facet.
            double mid = (a + b) / 2;
            // u goes from 0 to 1 across the whole arc, and v from 1 at z0 to 0 at z1, so one
            // texture wraps the shell once.
            mb.quad(a0, b0, b1, a1, MeshBuilder.uv(tex, (double) i / N, 1), MeshBuilder.uv(tex, (double) (i + 1) / N, 1),
                    MeshBuilder.uv(tex, (double) (i + 1) / N, 0), MeshBuilder.uv(tex, (double) i / N, 0),
                    (float) Math.cos(mid), (float) Math.sin(mid), 0);
        }
    }

    /** Cloison plate fermant l'arc : éventail depuis le centre, complété par un
     *  rectangle entre Y_CUT et le centre. */
    static void bulkhead(MeshBuilder mb, double r, double p0, double z, float[] tex) {
        // A fan of 24 triangles from the centre (0, CY, z) to the arc. Each normal is (0, 0, -1),
        // so the wall faces toward -z.
        int N = 24;
        float[] c = MeshBuilder.p(0, CY, z), tc = MeshBuilder.uv(tex, 0.5, 0.5);
        for (int i = 0; i < N; i++) {
            double a = p0 + (Math.PI - 2 * p0) * i / N, b = p0 + (Math.PI - 2 * p0) * (i + 1) / N;
            // The UVs map the circle radially: the centre samples the texture's middle, and rim
            // points sit at 0.5 ± 0.5·cos/sin.
            mb.tri(c, MeshBuilder.p(Math.cos(a) * r, CY + Math.sin(a) * r, z),
                    MeshBuilder.p(Math.cos(b) * r, CY + Math.sin(b) * r, z),
                    tc, MeshBuilder.uv(tex, 0.5 + 0.5 * Math.cos(a), 0.5 + 0.5 * Math.sin(a)),
                    MeshBuilder.uv(tex, 0.5 + 0.5 * Math.cos(b), 0.5 + 0.5 * Math.sin(b)), 0, 0, -1);
        }
        double xe = r * Math.cos(p0);
        // The quad fills the band below the centre between the two arc ends, where the fan leaves
        // a gap. Every vertex uses the centre UV, so it takes one flat colour.
        mb.quad(MeshBuilder.p(-xe, Y_CUT, z), MeshBuilder.p(xe, Y_CUT, z), MeshBuilder.p(xe, CY, z),
                MeshBuilder.p(-xe, CY, z), tc, tc, tc, tc, 0, 0, -1);
    }
}
