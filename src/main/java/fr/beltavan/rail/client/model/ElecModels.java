/*
 * Builds the 3D model of an electric locomotive by sweeping a fixed body cross-section between the
 * two ends, with the nose function bending that section back at each end. loco fills a CarModel
 * through its Kit, using three body builders (far, near, interior) plus an interior glow builder,
 * then finishes with the bogie meshes and four wheelsets. Most parts are emitted in loops over end
 * and side values of 1 and -1, mirroring one definition across z and x by multiplication.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.ArrayList;
import java.util.List;

/**
 * Electric locomotive body, cabs, roof equipment, underframe and bogies.
 */
final class ElecModels {

    /** Half-length of the body. */
    static final double END = 9.1;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ElecModels() {
    }

    /** Body cross-section. */
    static final CarModels.Profile SHELL = new CarModels.Profile(new double[][]{
            {1.42, 1.3}, {1.49, 1.36}, {1.5, 1.5}, {1.5, 1.9}, {1.5, 2.3}, {1.5, 2.7},
            {1.5, 3.0}, {1.5, 3.3}, {1.42, 3.45}, {1.3, 3.62}, {1.0, 3.75},
            {0.5, 3.82}, {0.0, 3.84}}, 7);

    /** Cab interior cross-section. */
    static final CarModels.Profile LINER = new CarModels.Profile(new double[][]{
            {1.4, 1.45}, {1.44, 1.6}, {1.44, 2.4},
            {1.44, 3.2}, {1.36, 3.4}, {1.15, 3.58},
            {0.8, 3.68}, {0.4, 3.72}, {0.0, 3.73}}, 3);

    /** Nose position along z for a point (x, y) of the cross-section: sloped above the windscreen base, rounded at the corners. */
    static double nose(double x, double y) {
        // Piecewise over height: below 2.2 the face is at END, then it slopes back to 8.5 at y =
        // 3.42 and to 8.15 at the roof peak 3.84; for example, y = 2.8 gives 9.0 - 0.5 * 0.6 /
        // 1.22 ≈ 8.75.
        double z;
        if (y < 2.2) z = END;
        else if (y < 3.42) z = 9.0 - 0.5 * (y - 2.2) / 1.22;
        else z = 8.5 - 0.35 * (y - 3.42) / 0.42;
        // The corner factor rises from 0 at |x| = 1.1 to 1 at |x| = 1.5, so the body side at 1.5
        // is set back the full 0.3 and |x| = 1.3 is set back 0.15.
        double c = CarModels.clamp01((Math.abs(x) - 1.1) / 0.4);
        return z - 0.3 * c;
    }

    /**
     * Assembles the full locomotive; callers get a finished model and share no state with it.
     */
    static CarModel loco() {
        CarModel model = new CarModel((float) CarType.E_LOCO.bogieHalf, (float) CarType.E_LOCO.wheelRadius);
        CarModel.Kit kit = new CarModel.Kit(model);
        MeshBuilder far = kit.body(0);
        MeshBuilder near = kit.body(1);
        MeshBuilder in = kit.body(2);
        MeshBuilder glowIn = kit.glow(2);
        CarModels.shell(far, SHELL, ElecModels::nose, Atlas.ELOC_SIDE, 1.3, 3.3, Atlas.ROOF, -END, END, false, 2.4);
        for (int end : new int[]{1, -1}) {
            CarModels.frontSurface(far, SHELL, ElecModels::nose, end, Atlas.ELOC_FRONT, false, 0.0, 1.5, 1.3, 3.85, 18);
        }

        // closed underside following the nose outline
        List<float[]> under = new ArrayList<>();
        // The loop runs across the front edge at +nose and then back across the rear at -nose with
        // j reversed, so the points go round one closed outline, with v = 0 at the front and v = 1
        // at the rear.
        List<float[]> uu = new ArrayList<>();
        for (int j = 0; j <= 8; j++) {
            double x = -1.42 + 2.84 * j / 8.0;
            under.add(MeshBuilder.p(x, 1.3, nose(x, 1.3)));
            uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8.0, 0.0));
        }
        for (int j = 8; j >= 0; j--) {
            double x = -1.42 + 2.84 * j / 8.0;
            under.add(MeshBuilder.p(x, 1.3, -nose(x, 1.3)));
            uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8.0, 1.0));
        }
        far.polygon(under, uu, 0.0f, -1.0f, 0.0f);
        // Spans z -9..9 and is 0.04 wider than the body on each side.
        far.box(-1.46, 1.06, -9.0, 1.46, 1.31, 9.0, Atlas.UNDER, Atlas.UNDER,
                Atlas.FOREST, Atlas.FOREST, Atlas.FOREST, Atlas.FOREST);

        Cabs.Spec cab = new Cabs.Spec(LINER, SHELL, ElecModels::nose, 7.55, END, Atlas.ELOC_CAB_WALL, 1.45, 3.2,
                Atlas.ELOC_FRONT_IN, Atlas.CAB_BACK, 1.45, 8.15, 7.85, new double[]{-0.55, 0.55}, 1.5, 1.3, 3.85, 18);
        for (int end : new int[]{1, -1}) {
            Cabs.cab(kit, in, glowIn, cab, end);
            for (int side : new int[]{1, -1}) {
                CarModels.windowFrame(near, side, 1.44, 1.505, end * 7.84, end * 8.26, 2.35, 3.02);
            }
            // headlamp housings with their lamps and the grab rails beside them
            for (int side : new int[]{1, -1}) {
                double px = side * 0.98;
                double py = 1.92;
                double pz = nose(px, py);
                // The housing is placed on the nose surface; the asymmetric z limits keep 0.16 of
                // it behind the surface and let 0.03 stand proud at either end.
                near.push().translate(px, py, end * pz);
                near.box(-0.28, -0.1, end > 0 ? -0.16 : -0.03, 0.28, 0.1, end > 0 ? 0.03 : 0.16,
                        new float[][]{Atlas.BLACK});
                near.pop();
                // Two lamps per housing, the larger one nearer the centre line, both 0.035 in
                // front of the nose.
                CarModels.lampDisc(kit, px - side * 0.12, py, end * (pz + 0.035), end, true, 0.07);
                CarModels.lampDisc(kit, px + side * 0.13, py, end * (pz + 0.035), end, false, 0.05);
                // The grab rail follows the nose 0.06 out from x = ±1.25 between heights 1.45 and
                // 2.3.
                near.rod(side * 1.25, 1.45, end * (nose(side * 1.25, 1.45) + 0.06), side * 1.25, 2.3,
                        end * (nose(side * 1.25, 2.3) + 0.06), 0.018, Atlas.METAL);
            }
            CarModels.lampDisc(kit, 0.0, 3.58, end * (nose(0.0, 3.58) + 0.03), end, true, 0.06);
            // wipers
            for (double x0 : new double[]{-0.95, 0.15}) {
                double y0 = 2.6;
                double x1 = x0 + 0.45;
                double y1 = 3.3;
                near.rod(x0, y0, end * (nose(x0, y0) + 0.02), x1, y1, end * (nose(x1, y1) + 0.02), 0.012, Atlas.BLACK);
            }
            // V-shaped pilot at the nose
            near.push();
            // The pilot is modelled once at the +z nose; the 180° turn places it at the rear end.
            if (end < 0) {
                near.rotY(180.0);
            }
            // For a wing reaching 1.05 sideways and 0.3 back, len ≈ 1.09 and ang ≈ 15.9°.
            double len = Math.hypot(1.05, 0.3);
            double ang = Math.toDegrees(Math.atan2(0.3, 1.05));
            List<double[]> blade = List.of(new double[]{-0.1, 0.84}, new double[]{0.04, 0.84}, new double[]{0.17, 0.27},
                    new double[]{0.15, 0.16}, new double[]{0.06, 0.16}, new double[]{-0.1, 0.42});
            for (int w : new int[]{1, -1}) {
                near.push().translate(0.0, 0.0, 9.14).rotY(w * ang);
                // Each wing extends from the centre line outwards, overlapping the other by 0.02
                // so the V closes at its point.
                near.extrudeX(blade, w > 0 ? -0.02 : -len, w > 0 ? len : 0.02, Atlas.DARKMETAL, Atlas.DARKMETAL);
                near.pop();
            }
            near.pop();
            for (int side : new int[]{1, -1}) {
                near.cylZ(side * 0.4, 3.84, end * 7.85, 0.06, 0.3, 8, Atlas.DARKMETAL, Atlas.BLACK);
            }
        }

        // side grilles with silver trims, cab grab rails, steps and step frames
        double[][] grilles = {{-5.6, -3.1}, {-2.7, 2.7}, {3.1, 5.6}};
        for (int side : new int[]{1, -1}) {
            // The grille lies between the body side at 1.5 and 1.53; min and max keep the box
            // corners ordered for both signs of side, as in the other boxes here.
            double xo = side * 1.5;
            double xg = side * 1.53;
            for (double[] g : grilles) {
                near.box(Math.min(xo, xg), 2.52, g[0], Math.max(xo, xg), 3.18, g[1], new float[][]{Atlas.GRILLE});
                // The silver trims lie just below and above each grille and reach 0.03 past its
                // ends.
                near.box(Math.min(xo, xg) - 0.005, 2.49, g[0] - 0.03, Math.max(xo, xg) + 0.005, 2.52, g[1] + 0.03,
                        new float[][]{Atlas.SILVER});
                near.box(Math.min(xo, xg) - 0.005, 3.18, g[0] - 0.03, Math.max(xo, xg) + 0.005, 3.21, g[1] + 0.03,
                        new float[][]{Atlas.SILVER});
            }
            for (int end : new int[]{1, -1}) {
                for (double zr : new double[]{7.1, 7.8}) {
                    near.rod(side * 1.55, 1.5, end * zr, side * 1.55, 2.95, end * zr, 0.018, Atlas.METAL);
                }
                // Three steps; the two lower ones start further in, at 1.3, than the top one at
                // 1.38.
                for (double y : new double[]{0.55, 0.85, 1.15}) {
                    near.box(side * (y < 1.0 ? 1.3 : 1.38), y - 0.03, Math.min(end * 7.18, end * 7.72), side * 1.55, y,
                            Math.max(end * 7.18, end * 7.72), new float[][]{Atlas.STEP});
                }
                for (double zs : new double[]{7.15, 7.75}) {
                    near.box(Math.min(side * 1.3, side * 1.55), 0.52, Math.min(end * zs, end * (zs + 0.03)),
                            Math.max(side * 1.3, side * 1.55), 1.2, Math.max(end * zs, end * (zs + 0.03)),
                            new float[][]{Atlas.FOREST});
                }
            }
        }

        // roof: pantographs, roof line and insulators
        for (int end : new int[]{1, -1}) {
            // One pantograph is placed at each end, 5.2 from the centre.
            CarModels.pantograph(far, near, end * 5.2, end, 3.84);
        }
        near.cylZ(0.0, 4.12, 0.0, 0.09, 0.9, 10, Atlas.METAL, Atlas.METAL);
        for (double z : new double[]{-0.35, 0.35}) {
            CarModels.insulator(near, 0.0, 3.86, z, 0.22);
        }
        // The roof line runs at height 4.1 over z -4.4..4.4, carried by insulators at ±0.35 and
        // ±2.4.
        near.rod(0.0, 4.1, -4.4, 0.0, 4.1, 4.4, 0.025, Atlas.METAL);
        for (double z : new double[]{-2.4, 2.4}) {
            CarModels.insulator(near, 0.0, 3.86, z, 0.2);
        }
        for (int end : new int[]{1, -1}) {
            far.box(-0.95, 3.82, Math.min(end * 1.2, end * 3.4), 0.95, 3.88, Math.max(end * 1.2, end * 3.4),
                    new float[][]{Atlas.ROOF});
            near.box(-0.4, 3.8, Math.min(end * 7.3, end * 7.9), 0.4, 3.9, Math.max(end * 7.3, end * 7.9),
                    new float[][]{Atlas.DARKMETAL});
        }

        // underframe equipment box with ribs, air tanks and side pipes
        far.box(-1.2, 0.48, -2.8, 1.2, 1.06, 2.8, new float[][]{Atlas.DARKMETAL});
        // The limit 2.61 rather than 2.6 lets floating-point drift still include the last rib at
        // 2.6, giving 21 ribs 0.26 apart.
        for (double z = -2.6; z <= 2.61; z += 0.26) {
            near.box(-1.28, 0.58, z - 0.02, 1.28, 1.0, z + 0.02, new float[][]{Atlas.DARKMETAL});
        }
        for (int side : new int[]{1, -1}) {
            // Air tanks are centred at z = ±3.8, one pair on each side.
            far.cylZ(side * 1.12, 0.8, -3.8, 0.2, 1.4, 14, Atlas.METAL, Atlas.METAL);
            far.cylZ(side * 1.12, 0.8, 3.8, 0.2, 1.4, 14, Atlas.METAL, Atlas.METAL);
            near.rod(side * 1.36, 1.02, -8.6, side * 1.36, 1.02, 8.6, 0.03, Atlas.BLACK);
        }
        CarModels.buffersAndCoupling(far, near, END, 9.49, true);

        CarModels.BogieSpec spec = new CarModels.BogieSpec((float) CarType.E_LOCO.wheelRadius, 3.0f, 1.02f, true,
                false, false);
        MeshBuilder bogieFar = new MeshBuilder();
        MeshBuilder bogieNear = new MeshBuilder();
        CarModels.bogie(spec, bogieFar, bogieNear);
        // The wheel meshes are built once here and reused by each of the four wheelset calls.
        float[] pairs = CarModels.wheelset(spec);
        float[] discs = CarModels.wheelsetFar(spec);
        // two axles on each of the two bogies
        for (int b : new int[]{1, -1}) {
            // Axles sit 1.5 on either side of each bogie's centre, with b choosing the bogie.
            for (float z : new float[]{-1.5f, 1.5f}) {
                kit.wheelset(pairs, discs, b, spec.r(), z);
            }
        }
        // Must come last, after every part has been added through the kit and its builders.
        return kit.finish(bogieFar, bogieNear);
    }
}
