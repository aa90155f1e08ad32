/*
 * Builds procedural metro car models into a CarModel, either a cab end with a curved nose or an
 * intermediate car, through a CarModel.Kit that owns all mesh layers. build fetches body layers 0,
 * 1 and 2 and glow layers 1 and 2 from the kit, then fills them in a fixed order: outer shell and
 * ends, door leaves, windows, roof, underbody, cab fittings, interior, and finally bogies.
 * Coordinates are metres with z along the car, x across it and y above the rail, and most parts
 * are mirrored by multiplying by a side or end sign of ±1. The static constants are shared by the
 * shell, door, window, bench and strap code, so changing one moves several parts together.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleBinaryOperator;

/**
 * Procedural metro car models: a cab car with a sloped nose and an intermediate car with
 * gangways at both ends. Both share the body profiles, door layout and interior fit-out below.
 */
final class MetroModels {

    /**
     * Private constructor; the class is only used through its static members.
     */
    private MetroModels() {
    }

    /**
     * The carbody runs from -END to +END in z, 18.3 m overall; diaphragms and couplers reach a
     * further 0.2 beyond it.
     */
    static final double END = 9.15;   // carbody end face
    /**
     * Top of the interior floor; floor panels are boxes from FLOOR - 0.05 up to FLOOR.
     */
    static final double FLOOR = 1.1;
    /**
     * Top of the bench cushion; the base, backrest pivot, dividers and stanchions are all placed
     * relative to it.
     */
    static final double SEAT_Y = 1.55;
    /**
     * On the cab car, the interior shell, floor, grab rails and ceiling strips stop at this z
     * instead of near END.
     */
    static final double CAB_BACK = 7.75;                              // interior cab bulkhead

    /**
     * Door centres are symmetric about mid-car; the windows and bench bays are sized to fit in the
     * gaps between them.
     */
    static final double[] DOORS = {-6.75, -2.25, 2.25, 6.75};
    /**
     * Each doorway spans zc ± DOOR_HALF, so it is 1.4 m wide with one 0.7 m leaf on each side of
     * the centre.
     */
    static final double DOOR_HALF = 0.7;
    /**
     * Vertical extent of the door leaves; the step sits just below DOOR_Y0 and the red indicator
     * just above DOOR_Y1.
     */
    static final double DOOR_Y0 = 1.12;
    static final double DOOR_Y1 = 3.08;

    /** Side window centres (z) and half-widths. */
    static final double[][] WINS = {{-4.5, 1.05}, {0.0, 1.05}, {4.5, 1.05}};
    /**
     * Height band shared by the main side windows and the end-bay windows.
     */
    static final double WIN_Y0 = 1.78;
    static final double WIN_Y1 = 2.86;

    /**
     * These are given as positive values and multiplied by the end sign, so the window at the -z
     * end spans -8.85..-8.05.
     */
    static final double END_WIN0 = 8.05;  // z extent of the end-bay side windows
    static final double END_WIN1 = 8.85;

    /**
     * Body section profiles (half-width w, height above rail y): bottom → roof.
     */
    static final CarModels.Profile SHELL = new CarModels.Profile(new double[][]{
            {1.30, 1.00}, {1.38, 1.06}, {1.40, 1.18}, {1.40, 1.60}, {1.40, 2.00},
            {1.40, 2.40}, {1.40, 2.80}, {1.39, 3.05}, {1.36, 3.25}, {1.27, 3.40},
            {1.12, 3.53}, {0.88, 3.64}, {0.50, 3.71}, {0.00, 3.73},
    }, 8);

    /**
     * Interior wall profile, at most 1.33 wide against the shell's 1.40; it is used for the inner
     * shell, the inner end walls and the cab spec.
     */
    static final CarModels.Profile LINER = new CarModels.Profile(new double[][]{
            {1.30, 1.10}, {1.33, 1.20}, {1.33, 1.78}, {1.33, 2.40}, {1.33, 2.86},
            {1.31, 3.05}, {1.15, 3.16}, {0.90, 3.22}, {0.50, 3.25}, {0.00, 3.26},
    }, 5);

    /** Cab nose surface: z of the front face at half-width x and height above rail y. */
    static double nose(double x, double y) {
        // The front face is built in three height bands that meet exactly. The lower band peaks at
        // 9.47 when y = 1.45 and gives 9.40 at both y = 1.0 and y = 1.9. The middle band starts at
        // 9.40 and falls to 9.02 at y = 3.4. The upper band goes from 9.02 down to 8.60 at the
        // roof (y = 3.73, t = 1).
        final double z;
        if (y < 1.9) {
            z = 9.47 - 0.07 * Math.pow((y - 1.45) / 0.45, 2.0);
        } else if (y < 3.4) {
            z = 9.40 - 0.38 * Math.pow((y - 1.90) / 1.50, 1.2);
        } else {
            final double t = (y - 3.40) / 0.33;
            z = 9.02 - 0.42 * Math.pow(t, 1.5);
        }
        // The corners are rounded back across 0.95 < |x| < 1.40. For example, at |x| = 1.175 the
        // ratio is 0.5, which pulls the face back by 0.35 × 0.25 = 0.0875.
        final double c = CarModels.clamp01((Math.abs(x) - 0.95) / 0.45);
        return z - 0.35 * c * c;
    }

    // ---------------------------------------------------------------- builds

    static CarModel cab() {
        // Cab car: same build with the nose front and a gangway at the rear only.
        return build(true);
    }

    /**
     * Intermediate car with gangways at both ends.
     */
    static CarModel car() {
        return build(false);
    }

    static CarModel build(boolean cab) {
        // The car type supplies the bogie half-spacing and wheel radius, which feed both the model
        // and the bogie spec below.
        final CarType type = cab ? CarType.METRO_CAB : CarType.METRO_CAR;
        final CarModel model = new CarModel((float) type.bogieHalf, (float) type.wheelRadius);
        final CarModel.Kit k = new CarModel.Kit(model);
        final MeshBuilder far = k.body(0);
        final MeshBuilder near = k.body(1);
        final MeshBuilder in = k.body(2);
        final MeshBuilder glowIn = k.glow(2);
        final MeshBuilder glowNear = k.glow(1);

        // The end surfaces are passed as functions of (x, y) so the side shell can meet them. The
        // cab front follows the curved nose, while every other end is the flat plane ±END.
        final DoubleBinaryOperator front = cab ? MetroModels::nose : (x, y) -> END;
        final DoubleBinaryOperator back = (x, y) -> -END;

        // ---------------------------------------------------------------------- body shell
        final float[] short2 = cab ? Atlas.METRO_CAB_SIDE : Atlas.METRO_SIDE;
        // Only the cab uses a separate right-hand side texture; the plain car uses the same atlas
        // region on both sides.
        final float[] short2r = cab ? Atlas.METRO_CAB_SIDE_R : Atlas.METRO_SIDE;
        CarModels.shellLR(far, SHELL, front, back, short2, short2r,
                1.0, 3.25, Atlas.ROOF, -END, END, false, 2.30);
        // Underframe plate along the whole body.
        far.box(-1.30, 0.99, -(END - 0.03), 1.30, 1.0, END - 0.03,
                Atlas.UNDER, null, null, null, null, null);
        // Corrugated band below each side window row.
        for (int side : new int[]{+1, -1}) {
            for (double sy : new double[]{1.52, 1.60, 1.68}) {
                // Coordinates are multiplied by side and then sorted with min/max, because box
                // needs lower corners before upper ones. The three 0.025 m strips are 0.08 apart.
                // On the cab they stop 1.5 m short of the nose instead of 0.2 m.
                near.box(Math.min(side * 1.40, side * 1.41), sy, -(END - 0.20),
                        Math.max(side * 1.40, side * 1.41), sy + 0.025, END - (cab ? 1.5 : 0.20),
                        new float[][]{Atlas.STAINLESS});
            }
        }
        // Far end: solid painted bulkhead.
        CarModels.endWall(far, SHELL, -END, -1, Atlas.METRO_END);
        // The cab front gets the nose surface, underside, fairing and coupler; a plain car instead
        // closes its +z end with a flat end wall.
        if (cab) {
            // Cab: sloped nose surface plus bottom/fairing — no plain end wall at ±END.
            CarModels.frontSurface(far, SHELL, MetroModels::nose, +1, Atlas.METRO_FRONT,
                    false, 0.0, 1.4, 1.0, 3.75, 16);
            {   // nose underside at y = 1.0, from the nose back to z = 8.65
                // The outline runs left to right along the nose curve at y = 1.0 (where nose gives
                // 9.40 at the centre), then back right to left along z = 8.65. Together the 18
                // vertices close one downward-facing polygon.
                List<float[]> under = new ArrayList<>();
                List<float[]> uu = new ArrayList<>();
                for (int j = 0; j <= 8; j++) {
                    double x = -1.3 + 2.6 * j / 8.0;
                    under.add(MeshBuilder.p(x, 1.0, nose(x, 1.0)));
                    uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8.0, 0));
                }
                for (int j = 8; j >= 0; j--) {
                    double x = -1.3 + 2.6 * j / 8.0;
                    under.add(MeshBuilder.p(x, 1.0, 8.65));
                    uu.add(MeshBuilder.uv(Atlas.UNDER, j / 8.0, 1));
                }
                far.polygon(under, uu, 0, -1, 0);
            }
            // The profile is (z, y) pairs swept from x = -1.25 to 1.25, forming the lower front
            // fairing below the nose.
            far.extrudeX(List.of(
                            new double[]{8.80, 0.55}, new double[]{9.30, 0.55}, new double[]{9.42, 0.75},
                            new double[]{9.40, 1.01}, new double[]{8.80, 1.01}), -1.25, 1.25,
                    Atlas.RED, Atlas.DARKMETAL);
            near.box(-1.1, 0.50, 9.10, 1.1, 0.56, 9.36, new float[][]{Atlas.HAZARD});
            // Front coupler.
            Cabs.autoCoupler(far, near, 9.30, 9.55, 0.80, +1);
        } else {
            CarModels.endWall(far, SHELL, END, +1, Atlas.METRO_END);
        }
        // Inter-car diaphragms at every gangway end.
        for (int end : cab ? new int[]{-1} : new int[]{+1, -1}) {
            // Ordering matters for end = -1: z0 = -9.15 and z1 = -9.35, so za = -9.35 and zb =
            // -9.15.
            double z0 = end * END, z1 = end * (END + 0.2);
            double za = Math.min(z0, z1), zb = Math.max(z0, z1);
            for (int side : new int[]{+1, -1}) {  // bellows frame + folded rubber sides
                far.box(Math.min(side * 1.05, side * 1.16), 1.06, za,
                        Math.max(side * 1.05, side * 1.16), 3.10, zb, new float[][]{Atlas.RUBBER});
            }
            far.box(-1.16, 3.05, za, 1.16, 3.16, zb, new float[][]{Atlas.RUBBER});   // roof fold
            far.box(-1.05, 1.04, za, 1.05, 1.10, zb,
                    Atlas.DARKMETAL, Atlas.METRO_FLOOR, null, null, null, null);   // floor plate
            for (int f = 0; f < 4; ++f) {  // rubber folds
                // Four 0.02 m folds start 0.03, 0.08, 0.13 and 0.18 beyond END. The last ends
                // exactly at END + 0.20, the length of the diaphragm.
                double z = end * (END + 0.03 + f * 0.05);
                near.box(-1.2, 1.06, Math.min(z, z + end * 0.02), 1.2, 3.18,
                        Math.max(z, z + end * 0.02), Atlas.RUBBER, Atlas.RUBBER, null, null,
                        Atlas.RUBBER, Atlas.RUBBER);
            }
            Cabs.autoCoupler(far, near, END, END + 0.2, 0.80, end);
        }

        // ------------------------------------------------------------------------------ doors
        for (double zc : DOORS) {
            if (cab && zc > 7.0) {
                continue;
            }
            for (int side : new int[]{+1, -1}) {
                for (int leaf : new int[]{-1, +1}) {
                    // Each leaf is its own mesh and is handed to k.door, so it is kept apart from
                    // the static body. Leaf -1 spans zc - 0.7..zc and leaf +1 spans zc..zc + 0.7.
                    MeshBuilder d = new MeshBuilder();
                    double za = zc, zb = zc + leaf * DOOR_HALF;   // leaf spans from the door centre outward
                    double x0 = side * 1.402, x1 = side * 1.420;
                    // The last two textures swap with side, so the two x-facing faces of a leaf
                    // get the outside and inside door textures mirrored between the left and right
                    // walls.
                    d.box(Math.min(x0, x1), DOOR_Y0, Math.min(za, zb), Math.max(x0, x1), DOOR_Y1,
                            Math.max(za, zb), Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.RUBBER, Atlas.RUBBER,
                            side > 0 ? Atlas.METRO_DOOR_IN : Atlas.METRO_DOOR,
                            side > 0 ? Atlas.METRO_DOOR : Atlas.METRO_DOOR_IN);
                    // The first value carries the leaf's sign with magnitude 0.66 (DOOR_HALF -
                    // 0.04); the second carries the side's sign.
                    k.door(d, (float) (leaf * (DOOR_HALF - 0.04)), (float) (side * 0.045));
                }
                // Door step.
                near.box(Math.min(side * 1.32, side * 1.44), DOOR_Y0 - 0.06, zc - DOOR_HALF,
                        Math.max(side * 1.32, side * 1.44), DOOR_Y0 - 0.01, zc + DOOR_HALF,
                        new float[][]{Atlas.STEP});
                // Red door indicator above each opening.
                glowNear.box(Math.min(side * 1.40, side * 1.43), DOOR_Y1 + 0.04, zc - 0.05,
                        Math.max(side * 1.40, side * 1.43), DOOR_Y1 + 0.10, zc + 0.05, new float[][]{Atlas.LED_RED});
            }
        }

        // --------------------------------------------------------------------------- windows
        for (int side : new int[]{+1, -1}) {
            // Each window is centre ± half-width; for example, 3.45..5.55 fits between the door
            // edges at 2.95 and 6.05.
            for (double[] w : WINS) {
                CarModels.windowFrame(near, side, 1.33, 1.405, w[0] - w[1], w[0] + w[1], WIN_Y0, WIN_Y1);
            }
            // End-bay windows appear only at gangway ends; the cab front bay gets the separate cab
            // side window instead.
            for (int end : cab ? new int[]{-1} : new int[]{+1, -1}) {
                CarModels.windowFrame(near, side, 1.33, 1.405, end * END_WIN0, end * END_WIN1, WIN_Y0, WIN_Y1);
            }
            if (cab) {   // cab side window
                CarModels.windowFrame(near, side, 1.33, 1.405, CAB_BACK + 0.35, END - 0.30, 2.00, 2.90);
            }
        }
        // Roof equipment housings with fans.
        for (int end : new int[]{+1, -1}) {
            // A housing covers |z| 3.4..6.0 at each end. Its two fans at |z| 4.05 and 5.35 sit at
            // y = 3.865, just above the housing top at 3.86.
            far.box(-0.85, 3.62, Math.min(end * 3.4, end * 6.0), 0.85, 3.86, Math.max(end * 3.4, end * 6.0),
                    Atlas.STAINLESS, Atlas.GRILLE, Atlas.STAINLESS, Atlas.STAINLESS, Atlas.GRILLE, Atlas.GRILLE);
            for (double dz : new double[]{4.05, 5.35}) {
                near.cylY(0, 3.865, end * dz, 0.32, 0.01, 16, Atlas.BLACK, Atlas.FAN);
            }
        }
        // Roof aerial.
        near.rod(0.45, 3.68, 0, 0.45, 3.86, 0, 0.01, Atlas.BLACK);

        // ---------------------------------------------------------------- underbody details
        // Underframe equipment boxes.
        far.box(-1.18, 0.52, -4.40, 1.18, 0.99, -1.20, new float[][]{Atlas.DARKMETAL});
        far.box(-1.05, 0.58, 1.00, 1.05, 0.99, 3.40, new float[][]{Atlas.DARKMETAL});
        far.box(-0.90, 0.62, 3.80, 0.90, 0.99, 4.40, new float[][]{Atlas.DARKMETAL});
        for (int side : new int[]{+1, -1}) {
            // The grilles start at z = -4.20, -3.50, -2.80, -2.10 and -1.40, giving five grilles.
            // The -1.39 limit leaves room for floating-point drift in the repeated += 0.70, so the
            // fifth one is still drawn.
            for (double z = -4.20; z <= -1.39; z += 0.70) {   // grille bank
                near.box(Math.min(side * 1.18, side * 1.20), 0.60, z,
                        Math.max(side * 1.18, side * 1.20), 0.92, z + 0.45, new float[][]{Atlas.GRILLE});
            }
            near.rod(side * 1.12, 0.95, -8.75, side * 1.12, 0.95, 8.75, 0.022, Atlas.BLACK);
        }

        // ----------------------------------------------------------------------------- ends
        if (cab) {
            for (int side : new int[]{+1, -1}) {
                // The lamp housing is placed on the nose surface itself. At x = ±0.92 the corner
                // term is zero, and at y = 1.62 nose gives about 9.46.
                double x = side * 0.92, y = 1.62, z = nose(x, y);
                // push/pop bracket the translation so the housing box can be written in local
                // coordinates without shifting later parts of near.
                near.push().translate(x, y, z);   // dark lamp housing
                near.box(-0.24, -0.08, -0.15, 0.24, 0.08, 0.02, new float[][]{Atlas.BLACK});
                near.pop();
                CarModels.lampDisc(k, x - side * 0.10, y, z + 0.03, +1, true, 0.060);
                CarModels.lampDisc(k, x + side * 0.11, y, z + 0.03, +1, false, 0.045);
            }
            // Both wiper ends are lifted 0.02 off the nose at their own (x, y), so the rod follows
            // the sloped screen.
            near.rod(-0.20, 2.05, nose(-0.2, 2.05) + 0.02, 0.35, 2.95, nose(0.35, 2.95) + 0.02,
                    0.012, Atlas.BLACK);   // windscreen wiper
            k.display(0.0f, 3.31f, (float) (nose(0, 3.31) + 0.012), 0, 0, 0.0065f, 150f, 2, 0xFFFFA020);

            // The cab interior gets its geometry from the same LINER, SHELL and nose used for the
            // outside, so the interior and exterior stay in step.
            Cabs.Spec spec = new Cabs.Spec(LINER, SHELL, MetroModels::nose, CAB_BACK, END, Atlas.METRO_CAB_WALL,
                    FLOOR, 3.05, Atlas.METRO_FRONT_IN, Atlas.CAB_BACK, FLOOR, 8.56, 8.22,
                    new double[]{0}, 1.40, 1.0, 3.75, 16);
            Cabs.cab(k, in, glowIn, spec, +1);
        }

        // ---------------------------------------------------------------------------- interior
        // Cab ends the fit-out at CAB_BACK where the bulkhead takes over.
        double zIn = cab ? CAB_BACK : END - 0.02;
        CarModels.shell2(in, LINER, (x, y) -> zIn, (x, y) -> -(END - 0.02),
                Atlas.METRO_WALL, FLOOR, 3.05, Atlas.CEILING, -END, END, true, 2.30);
        // Interior end walls.
        CarModels.endWall(in, LINER, -(END - 0.02), +1, Atlas.METRO_END_IN);
        if (cab) {
            CarModels.endWall(in, LINER, CAB_BACK - 0.01, -1, Atlas.COACH_END_IN);   // cab bulkhead face
        } else {
            CarModels.endWall(in, LINER, END - 0.02, -1, Atlas.METRO_END_IN);
        }

        // Interior floor in 2 m panels.
        for (double z = -END; z < zIn - 0.01; z += 2.0) {
            in.box(-1.31, FLOOR - 0.05, z, 1.31, FLOOR, Math.min(zIn, z + 2.0),
                    null, Atlas.METRO_FLOOR, null, null, null, null);
        }
        // Each yellow marking covers the door width in z, between 1.02 and 1.32 across the car.
        for (double zc : DOORS) {   // yellow floor marking at the doorways
            if (cab && zc > 7.0) {
                continue;
            }
            for (int side : new int[]{+1, -1}) {
                in.box(Math.min(side * 1.02, side * 1.32), FLOOR, zc - DOOR_HALF,
                        Math.max(side * 1.02, side * 1.32), FLOOR + 0.004, zc + DOOR_HALF,
                        new float[][]{Atlas.YELLOW});
            }
        }

        // ---------------------------------------------------------------- benches (inward)
        // Bench bays between the doors; the cab car has none at its front end.
        List<double[]> benches = new ArrayList<>(List.of(
                new double[]{-5.95, -3.05}, new double[]{-1.45, 1.45}, new double[]{3.05, 5.95}, new double[]{-8.95, -7.55}));
        if (!cab) {
            benches.add(new double[]{7.55, 8.95});
        }
        for (double[] b : benches) {
            for (int side : new int[]{+1, -1}) {
                double xi = side * 0.86;               // inner edge of the cushion
                double xw = side * 1.31;               // wall side
                double xb = side * 1.24;               // back rest pivot
                in.box(Math.min(xi, xw), SEAT_Y - 0.05, b[0], Math.max(xi, xw), SEAT_Y, b[1],
                        new float[][]{Atlas.METRO_SEAT});   // cushion
                // The stainless base fills the space under the cushion down to SEAT_Y - 0.33.
                in.box(Math.min(side * 0.90, xw), SEAT_Y - 0.33, b[0],
                        Math.max(side * 0.90, xw), SEAT_Y - 0.05, b[1], new float[][]{Atlas.STAINLESS});
                // Back rest, tilted by 8°.
                in.push().translate(xb, SEAT_Y, 0).rotZ(side * 8);
                in.box(Math.min(0, side * 0.05), 0, b[0], Math.max(0, side * 0.05), 0.48, b[1],
                        new float[][]{Atlas.METRO_SEAT});
                in.pop();
                // Seat count is the bay length over 0.48, rounded. A 2.9 m bay gives 6 seats and 5
                // dividers; a 1.4 m end bay gives 3 seats.
                int n = (int) Math.round((b[1] - b[0]) / 0.48);
                for (int i = 1; i < n; ++i) {   // seat dividers
                    double z = b[0] + (b[1] - b[0]) * i / n;
                    in.box(Math.min(xi, xw), SEAT_Y, z - 0.012, Math.max(xi, xw), SEAT_Y + 0.02, z + 0.012,
                            new float[][]{Atlas.METAL});
                }
                // Each bench end gets a vertical stanchion that then bends out to the wall, using
                // the same xi and xw as the cushion.
                for (double z : b) {   // end stanchion and its bend to the wall
                    in.rod(xi, FLOOR + 0.05, z, xi, SEAT_Y + 0.35, z, 0.020, Atlas.METAL);
                    in.rod(xi, SEAT_Y + 0.35, z, xw, SEAT_Y + 0.55, z, 0.020, Atlas.METAL);
                }
            }
        }

        // -------------------------------------------------------------- hand-rails / straps
        // Floor-to-ceiling poles in the door bays and at the bench ends.
        for (double zc : DOORS) {
            if (cab && zc > 7.0) {
                continue;
            }
            // One pole per doorway on the centre line x = 0.
            in.cylY(0, FLOOR + 1.05, zc, 0.022, 2.10, 8, Atlas.METAL, Atlas.METAL);
        }
        for (double[] b : benches) {
            for (int side : new int[]{+1, -1}) {
                for (double z : b) {
                    in.cylY(side * 0.80, FLOOR + 1.04, z, 0.020, 2.08, 8,
                            Atlas.METAL, Atlas.METAL);
                }
            }
        }
        // Overhead longitudinal grab rails with hanging straps outside the door zones.
        for (int side : new int[]{+1, -1}) {
            // The longitudinal rails run from 0.2 m inside the -z end to 0.2 m short of zIn, on
            // the same x = ±0.80 as the bench-end poles.
            in.rod(side * 0.80, 2.95, -(END - 0.20), side * 0.80, 2.95, zIn - 0.2, 0.020, Atlas.METAL);
            // Straps are spaced 0.6 m apart starting at -8.4, and inDoor drops any within 0.80 of
            // a door centre. For example, -7.2 and -6.0 are dropped near the door at -6.75, while
            // -5.4 is kept.
            for (double z = -8.4; z < zIn - 0.4; z += 0.6) {
                if (inDoor(z, cab)) {
                    continue;
                }
                // Each strap is made of a hanging rod, a bottom grip bar and two uprights that
                // form the loop.
                in.rod(side * 0.80, 2.95, z, side * 0.80, 2.78, z, 0.008, Atlas.BLACK);   // strap
                in.box(side * 0.80 - 0.035, 2.71, z - 0.008, side * 0.80 + 0.035, 2.725, z + 0.008,
                        new float[][]{Atlas.YELLOW});   // hand grip
                in.box(side * 0.80 - 0.035, 2.725, z - 0.008, side * 0.80 - 0.020, 2.78, z + 0.008,
                        new float[][]{Atlas.YELLOW});
                in.box(side * 0.80 + 0.020, 2.725, z - 0.008, side * 0.80 + 0.035, 2.78, z + 0.008,
                        new float[][]{Atlas.YELLOW});
            }
        }

        // ----------------------------------------------------------------------------- ceiling
        for (int side : new int[]{+1, -1}) {   // light strips either side of the centre line
            double x0 = side * 0.40, x1 = side * 0.62;
            // A flat, downward-facing (normal 0, -1, 0) strip from -8.85 to 0.3 m short of zIn.
            glowIn.quad(MeshBuilder.p(x0, 3.205, -8.85),
                    MeshBuilder.p(x1, 3.205, -8.85),
                    MeshBuilder.p(x1, 3.205, zIn - 0.30),
                    MeshBuilder.p(x0, 3.205, zIn - 0.30),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
        }
        in.box(-0.15, 3.235, -8.85, 0.15, 3.26,
                zIn - 0.30, new float[][]{Atlas.METAL});   // centre ceiling trim

        // Route maps and door indicators above each doorway.
        for (double zc : DOORS) {
            if (cab && zc > 7.0) {
                continue;
            }
            for (int side : new int[]{+1, -1}) {
                double xm = side * 1.29;
                // The map sits at x = ±1.29 with its normal -side pointing into the car. The u
                // coordinates are swapped by side so the map reads the same way on both walls.
                glowIn.quad(MeshBuilder.p(xm, 3.03, zc - 0.70), MeshBuilder.p(xm, 3.03, zc + 0.70),
                        MeshBuilder.p(xm, 3.15, zc + 0.70), MeshBuilder.p(xm, 3.15, zc - 0.70),
                        MeshBuilder.uv(Atlas.METRO_MAP, side > 0 ? 1 : 0, 1), MeshBuilder.uv(Atlas.METRO_MAP, side > 0 ? 0 : 1, 1), MeshBuilder.uv(Atlas.METRO_MAP, side > 0 ? 0 : 1, 0), MeshBuilder.uv(Atlas.METRO_MAP, side > 0 ? 1 : 0, 0), -side, 0, 0);
                glowIn.box(Math.min(side * 1.24, side * 1.30), 3.17, zc - 0.05, Math.max(side * 1.24, side * 1.30), 3.21, zc + 0.05, new float[][]{Atlas.LED_GREEN});
            }
        }

        // Back-to-back information screens at mid-car, one facing each direction.
        for (int dir : new int[]{+1, -1}) {
            // The two screens sit back to back at 0.03..0.07 and -0.07..-0.03. Each display is
            // placed just off its face and turned 180 degrees for the -z side.
            double zs = dir * 0.03;
            in.box(-0.45, 2.78, Math.min(zs, zs + dir * 0.04), 0.45, 3.02, Math.max(zs, zs + dir * 0.04), new float[][]{Atlas.SCREEN});
            k.display(0.0f, 2.90f, (float) (zs + dir * 0.042), dir > 0 ? 0 : 180, 0, 0.0045f, 175f, 0, 0xFFFFA020);
        }

        // Screen hanger.
        in.rod(0, 3.02, 0, 0, 3.22, 0, 0.015, Atlas.METAL);

        // ------------------------------------------------------------------------------ bogies
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) type.wheelRadius, 2.2f, 0.8f, true, false, false);
        MeshBuilder bFar = new MeshBuilder();
        MeshBuilder bNear = new MeshBuilder();
        // Bogie meshes are kept apart from the body layers and handed to finish, with the side
        // brackets added to the same near mesh.
        CarModels.bogie(bs, bFar, bNear);
        for (int side : new int[]{+1, -1}) {   // side brackets
            bNear.box(Math.min(side * 1.12, side * 1.40), 0.30, -0.12, Math.max(side * 1.12, side * 1.40),
                    0.36, 0.12, new float[][]{Atlas.DARKMETAL});
            bNear.box(Math.min(side * 1.32, side * 1.46), 0.16, -0.20, Math.max(side * 1.32, side * 1.46),
                    0.20, 0.20, new float[][]{Atlas.DARKMETAL});
        }
        // Two wheelsets per bogie, sharing the same meshes.
        float[] ws = CarModels.wheelset(bs);
        float[] wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{+1, -1}) {
            for (float z : new float[]{-1.1f, 1.1f}) {
                k.wheelset(ws, wf, b, bs.r(), z);
            }
        }

        // finish has to come last, after every body, glow, door, lamp, display and wheelset part
        // has been added to the kit.
        return k.finish(bFar, bNear);
    }

    /**
     * Reports whether z lies within DOOR_HALF + 0.10 = 0.80 of any door centre; the check does not
     * depend on the cab flag.
     */
    private static boolean inDoor(double z, boolean cab) {
        for (double zc : DOORS) {
            if (Math.abs(z - zc) < DOOR_HALF + 0.10) {
                return true;   // straps skip the door zones
            }
        }
        return false;
    }
}
