/*
 * Builds the 3D model of a double-deck regional coach, in a cab or a trailer variant, from fixed
 * dimensions measured along z from the car centre. build writes the exterior into the far and near
 * body layers, the interior into layer 2, and lights into a glow layer. Doors, displays and
 * wheelsets are registered through a CarModel.Kit, and its finish call returns the model. The cab
 * variant uses nose for its front surface and for placing the headlights, marker lamp and wipers
 * on that surface. The trailer instead gets a flat wall, a gangway and a coupler at both ends.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.List;
import java.util.function.DoubleBinaryOperator;

/** Regio double-deck coaches, cab and trailer variants. */
final class RegioModels {
    private RegioModels() {}

    /**
     * Values are in the model's length unit, so the body spans -END..END along z, and the +z end
     * carries the cab nose when build(true) is used.
     */
    static final double END = 12.9;      // half length
    static final double BELLY = 8.2;     // end of the double-deck section
    static final double LOW = 0.62;      // lower floor
    static final double UP = 2.55;       // upper floor
    static final double VEST = 1.25;     // vestibule floor
    static final double STAIR = 6.9;     // start of the stairwell bay

    // window bay centres along the double-deck section
    static final double[] WIN = {-5.5, -3.3, -1.1, 1.1, 3.3, 5.5};
    /**
     * Each bay window is 1.56 long, with a 0.64 pier between bays, and the outermost bay ends at
     * 6.28, short of the stairwell bay at STAIR.
     */
    static final double WIN_HALF = 0.78;
    /**
     * With STAIR_HALF the stairwell windows run from 7.23 to 7.87, inside the 6.9..8.2 stairwell
     * bay on each side.
     */
    static final double STAIR_WIN = 7.55;     // stairwell windows
    static final double STAIR_HALF = 0.32;

    static final double LO_Y0 = 1.2, LO_Y1 = 2.02; // lower window band
    static final double UP_Y0 = 2.9, UP_Y1 = 3.78; // upper window band
    /**
     * The door is 1.5 long and centred at 10.75, in the vestibule between BELLY and END, and it is
     * split below into two 0.75 leaves.
     */
    static final double DOOR_Z0 = 10.0, DOOR_Z1 = 11.5; // double passenger door
    static final double DOOR_Y0 = 1.25, DOOR_Y1 = 3.30;

    // back wall of the driver's cab
    static final double CAB_BACK = 11.55;

    /**
     * Outer half cross-section as (x, y) points, from the body bottom at y 1.10 up to the roof
     * centre at x 0. Its 1.48 half width and its 1.10 and 4.30 heights reappear in the nose side
     * fade and in the frontSurface and Cabs.Spec arguments.
     */
    static final CarModels.Profile SHELL = new CarModels.Profile(new double[][]{
            {1.38, 1.10}, {1.46, 1.18},
            {1.48, 1.30}, {1.48, 1.80}, {1.48, 2.30}, {1.48, 2.80}, {1.48, 3.30}, // side belt, deck lines
            {1.47, 3.70}, {1.44, 3.95}, {1.34, 4.08}, {1.16, 4.18},
            {0.90, 4.25}, {0.55, 4.29}, {0.00, 4.30}}, 8);
    /**
     * Inner liner inset to a 1.40 half width. It starts at the lower floor height LOW, while
     * LINER_HIGH starts at 1.25, the top of the vestibule floor.
     */
    static final CarModels.Profile LINER_LOW = new CarModels.Profile(new double[][]{
            {1.36, 0.62}, {1.40, 0.70},
            {1.40, 1.20}, {1.40, 2.02}, {1.40, 2.90}, {1.40, 3.40}, // belly / window bands / above windows
            {1.38, 3.70}, {1.34, 3.90}, {1.22, 4.02}, {1.0, 4.10},
            {0.60, 4.15}, {0.0, 4.16}}, 7);
    static final CarModels.Profile LINER_HIGH = new CarModels.Profile(new double[][]{
            {1.40, 1.25}, {1.40, 2.02}, {1.40, 2.90}, {1.40, 3.40},
            {1.38, 3.70}, {1.34, 3.90}, {1.22, 4.02}, {1.0, 4.10},
            {0.60, 4.15}, {0.0, 4.16}}, 5);
    // cab back wall liner
    static final CarModels.Profile CAB_LINER = new CarModels.Profile(new double[][]{
            {1.36, 1.45}, {1.40, 1.60},
            {1.40, 2.60}, {1.40, 3.40}, {1.36, 3.70}, {1.20, 3.95},
            {0.90, 4.08}, {0.45, 4.14}, {0.0, 4.15}}, 4);

    /** Cab front: raked glazing curving to a blunt nose, rounded off towards the sides. */
    static double nose(double x, double y) {
        double z;
        // The three height bands join without a step: 12.95 at y 2.40 from both sides, and 12.40
        // at y 3.85 from both sides. The lower band peaks at 13.12 at y 1.75 and falls back to
        // 12.95 at y 1.10.
        if (y < 2.40) z = 13.12 - 0.17 * Math.pow((y - 1.75) / 0.65, 2.0);
        else if (y < 3.85) z = 12.95 - 0.55 * (y - 2.40) / 1.45;
        else z = 12.40 - 0.45 * Math.pow((y - 3.85) / 0.45, 1.3);
        // The ramp runs from 0 at |x| = 1.0 to 1 at |x| = 1.48, the shell half width. Squaring it
        // pulls the sides back smoothly, for example by 0.075 at |x| = 1.24 and by the full 0.30
        // at the edge.
        double c = CarModels.clamp01((Math.abs(x) - 1.0) / 0.48);
        return z - 0.30 * c * c;
    }

    static CarModel cab() { return build(true); }
    static CarModel trailer() { return build(false); }

    /**
     * The cab variant puts the driving end at +z, so only the -z end gets a gangway and coupler.
     * The trailer gets a flat end wall, gangway and coupler at both ends.
     */
    static CarModel build(boolean cab) {
        CarType type = cab ? CarType.REGIO_CAB : CarType.REGIO_TRAILER;
        CarModel model = new CarModel((float) type.bogieHalf, (float) type.wheelRadius);
        var k = new CarModel.Kit(model);

        MeshBuilder far = k.body(0), near = k.body(1), in = k.body(2);
        MeshBuilder glowIn = k.glow(2);

        // The rear surface is always the flat -END plane. Only the front switches between the
        // curved nose and a flat END plane.
        DoubleBinaryOperator front = cab ? RegioModels::nose : (x, y) -> END;
        CarModels.shellLR(far, SHELL, front, (x, y) -> -END,
                cab ? Atlas.REGIO_CAB_SIDE : Atlas.REGIO_SIDE,
                cab ? Atlas.REGIO_CAB_SIDE_R : Atlas.REGIO_SIDE,
                1.10, 3.95, Atlas.ROOF, -END, END, false, 2.6);
        // belly box + red side sills
        far.box(-1.44, 0.42, -BELLY, 1.44, 1.12, BELLY,
                Atlas.UNDER, null, Atlas.RED, Atlas.RED, Atlas.REGIO_BELLY, Atlas.REGIO_BELLY);
        for (int s : new int[]{1, -1}) {
            // box is given its lower and upper corners, so Math.min and Math.max order the
            // mirrored coordinates when s or zEnd is -1. The same pattern recurs throughout.
            near.box(Math.min(s * 1.44, s * 1.47), 0.42, -BELLY + 0.05, Math.max(s * 1.44, s * 1.47), 0.47,
                    BELLY - 0.05, new float[][]{Atlas.DARKMETAL});
        }
        // underframe
        far.box(-1.38, 1.09, -END + 0.05, 1.38, 1.10, END - 0.05, Atlas.UNDER, null, null, null, null, null);

        // end walls
        CarModels.endWall(far, SHELL, -END, -1, Atlas.REGIO_END);
        if (cab) {
            CarModels.frontSurface(far, SHELL, RegioModels::nose, 1, Atlas.REGIO_FRONT, false, 0,
                    1.48, 1.10, 4.30, 16);
            // Red nose panel profile extruded across x from -1.30 to 1.30. The loop below adds a
            // shallower profile on each side, out to 1.42.
            far.extrudeX(List.of(new double[]{12.25, 0.52}, new double[]{12.80, 0.52},
                            new double[]{12.98, 0.68}, new double[]{13.02, 0.92},
                            new double[]{12.96, 1.11}, new double[]{12.25, 1.11}),
                    -1.30, 1.30, Atlas.RED, Atlas.RED);
            for (int s : new int[]{1, -1}) {
                far.extrudeX(List.of(new double[]{12.25, 0.60}, new double[]{12.70, 0.60},
                                new double[]{12.86, 0.80}, new double[]{12.88, 1.11}, new double[]{12.25, 1.11}),
                        Math.min(s * 1.30, s * 1.42), Math.max(s * 1.30, s * 1.42), Atlas.RED, Atlas.RED);
            }
            // black strip below the red nose panel
            near.box(-1.20, 0.47, 12.55, 1.20, 0.53, 12.86, new float[][]{Atlas.BLACK});
            // Front coupler, placed just ahead of the nose, whose maximum z is 13.12.
            Cabs.autoCoupler(far, near, 12.95, 13.32, 0.92, 1);
        } else {
            CarModels.endWall(far, SHELL, END, 1, Atlas.REGIO_END);
        }
        // gangway bellows + coupler on each non-cab end
        for (int zEnd : (cab ? new int[]{-1} : new int[]{1, -1})) {
            // Four 0.025 plies take the bellows from END to END + 0.10, the same range as the
            // coupler below. The alternating 0.82 and 0.78 half widths and the 0.03 taller even
            // plies give the ribbed look.
            for (int p = 0; p < 4; p++) {
                double w = p % 2 == 0 ? 0.82 : 0.78;
                double z0 = zEnd * (END + p * 0.025);
                double z1 = zEnd * (END + (p + 1) * 0.025);
                far.box(-w, 1.28, Math.min(z0, z1), w, 3.52 + (p % 2 == 0 ? 0.03 : 0), Math.max(z0, z1),
                        new float[][]{Atlas.RUBBER});
            }
            Cabs.autoCoupler(far, near, END, END + 0.10, 0.92, zEnd);
        }

        // double passenger doors, steps, grab rails and side destination displays
        for (int zEnd : new int[]{1, -1}) {
            for (int s : new int[]{1, -1}) {
                // For zEnd = -1 this gives -10.75. The leaves then run from -10.75 to -11.5 and
                // from -10.75 to -10.0.
                double doorMid = zEnd * (DOOR_Z0 + DOOR_Z1) / 2;
                for (int leaf : new int[]{-1, 1}) { // two leaves per door
                    // Each leaf gets its own builder, because k.door takes the mesh together with
                    // per-leaf values signed by leaf and side.
                    MeshBuilder d = new MeshBuilder();
                    double za = doorMid, zb = doorMid + leaf * 0.75;
                    double xa = s * 1.482, xb = s * 1.5;
                    d.box(Math.min(xa, xb), DOOR_Y0, Math.min(za, zb), Math.max(xa, xb), DOOR_Y1, Math.max(za, zb),
                            Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.BLACK, Atlas.BLACK,
                            s > 0 ? Atlas.REGIO_DOOR_IN : Atlas.REGIO_DOOR, s > 0 ? Atlas.REGIO_DOOR : Atlas.REGIO_DOOR_IN);
                    k.door(d, (float) (leaf * 0.72), (float) (s * 0.06));
                }
                // external step box under the double door
                near.box(Math.min(s * 1.30, s * 1.56), 1.06, Math.min(zEnd * DOOR_Z0, zEnd * DOOR_Z1),
                        Math.max(s * 1.30, s * 1.56), 1.10, Math.max(zEnd * DOOR_Z0, zEnd * DOOR_Z1),
                        new float[][]{Atlas.STEP});
                // grab rails flanking the door
                for (double zr : new double[]{DOOR_Z0 - 0.12, DOOR_Z1 + 0.12}) {
                    near.rod(s * 1.52, 1.45, zEnd * zr, s * 1.52, 2.55, zEnd * zr, 0.016, Atlas.METAL);
                }
                // Outer display housing from 8.65 to 9.55, centred at 9.10, which is the z given
                // to k.display on the next line.
                near.box(Math.min(s * 1.48, s * 1.495), 3.12, Math.min(zEnd * 8.65, zEnd * 9.55),
                        Math.max(s * 1.48, s * 1.495), 3.38, Math.max(zEnd * 8.65, zEnd * 9.55), new float[][]{Atlas.SCREEN});
                k.display((float) (s * 1.497), 3.25F, (float) (zEnd * 9.10), s > 0 ? 90F : -90F, 0F, 0.0055F,
                        150F, 2, 0xFFFFA020);
            }
        }

        // window frames: lower and upper row per bay, plus the stairwell windows
        for (int s : new int[]{1, -1}) {
            // Six bays, two rows and two sides make 24 bay frames. The stairwell loop adds 8 more.
            for (double zc : WIN) {
                CarModels.windowFrame(near, s, 1.40, 1.485, zc - WIN_HALF, zc + WIN_HALF, LO_Y0, LO_Y1);
                CarModels.windowFrame(near, s, 1.40, 1.485, zc - WIN_HALF, zc + WIN_HALF, UP_Y0, UP_Y1);
            }
            for (double zc : new double[]{-STAIR_WIN, STAIR_WIN}) {
                CarModels.windowFrame(near, s, 1.40, 1.485, zc - STAIR_HALF, zc + STAIR_HALF, LO_Y0, LO_Y1);
                CarModels.windowFrame(near, s, 1.40, 1.485, zc - STAIR_HALF, zc + STAIR_HALF, UP_Y0, UP_Y1);
            }
        }

        // roof: pantograph and equipment (cab) or ventilator grilles (trailer)
        if (cab) {
            // The pantograph, its roof line, the insulators and the equipment box sit on the cab
            // car only. The trailer gets a ventilator grille box at each end instead.
            CarModels.pantograph(far, near, 4.40, -1, 4.30);
            // roof equipment box
            far.box(-0.95, 4.26, 1.20, 0.95, 4.46, 3.20, Atlas.DARKMETAL, Atlas.GRILLE,
                    Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
            // roof line on insulators
            near.rod(0, 4.47, 2.2, 0, 4.47, 6.6, 0.025, Atlas.METAL);
            for (double z : new double[]{3.0, 6.0}) CarModels.insulator(near, 0, 4.30, z, 0.16);
            // Rear roof grille centred at z -10.8, where the fan disc is placed on the next line.
            far.box(-0.75, 4.24, -11.9, 0.75, 4.44, -9.7, Atlas.DARKMETAL, Atlas.GRILLE,
                    Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
            near.cylY(0, 4.445, -10.8, 0.30, 0.01, 16, Atlas.BLACK, Atlas.FAN); // fan
            // pair of small cylinders at the front of the cab roof
            for (int s : new int[]{1, -1}) near.cylZ(s * 0.45, 4.18, 11.85, 0.06, 0.30, 8,
                    Atlas.DARKMETAL, Atlas.BLACK);
        } else {
            for (int zEnd : new int[]{1, -1}) {
                far.box(-0.80, 4.24, Math.min(zEnd * 9.6, zEnd * 12.0), 0.80, 4.46, Math.max(zEnd * 9.6, zEnd * 12.0),
                        Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
                // ventilator fans on top
                for (double dz : new double[]{10.2, 11.4}) {
                    near.cylY(0, 4.465, zEnd * dz, 0.30, 0.01, 16, Atlas.BLACK, Atlas.FAN);
                }
            }
        }
        // midline roof ribs
        for (double z = -7.5; z <= 7.51; z += 2.5) {
            near.box(-0.28, 4.285, z - 0.22, 0.28, 4.31, z + 0.22, new float[][]{Atlas.ROOF});
        }
        near.rod(0.55, 4.25, -2.0, 0.55, 4.42, -2.0, 0.010, Atlas.BLACK); // aerial
        if (cab) {
            // headlight housings with lamp discs, top marker lamp and wipers
            for (int s : new int[]{1, -1}) {
                // At |x| = 0.98 the side fade is zero, so the housing sits on the lower nose band
                // at z of about 13.12.
                double h = 0.98, y = 1.82;
                double z = nose(s * h, y);
                // The translation places the housing on the nose surface. pop restores the
                // previous transform, so that later near geometry is not shifted.
                near.push().translate(s * h, y, z);
                near.box(-0.27, -0.10, -0.15, 0.27, 0.10, 0.02, new float[][]{Atlas.BLACK});
                near.pop();
                CarModels.lampDisc(k, s * h - s * 0.12, y, z + 0.03, 1, true, 0.07);
                CarModels.lampDisc(k, s * h + s * 0.12, y, z + 0.03, 1, false, 0.05);
            }
            CarModels.lampDisc(k, 0, 4.02, nose(0, 4.02) + 0.03, 1, true, 0.06);
            for (double x0 : new double[]{-0.95, 0.15}) { // wipers
                // Each wiper rises 0.45 in x across the raked glazing. Both ends are placed 0.02
                // ahead of nose at their own (x, y), for example z 12.91 at x -0.95, y 2.55.
                double x1 = x0 + 0.45, y0 = 2.55, y1 = 3.40;
                near.rod(x0, y0, nose(x0, y0) + 0.02, x1, y1, nose(x1, y1) + 0.02, 0.012, Atlas.BLACK);
            }
            // cab side windows
            for (int s : new int[]{1, -1}) {
                CarModels.windowFrame(near, s, 1.40, 1.485, 11.70, 12.40, 2.55, 3.35);
            }
            // Cab interior description combining the cab wall liner, the outer shell and the nose.
            // Cabs.cab below builds it into the interior and glow layers at the +1 end.
            var spec = new Cabs.Spec(CAB_LINER, SHELL, RegioModels::nose, CAB_BACK, END,
                    Atlas.REGIO_CAB_WALL, 1.45, 3.60, Atlas.REGIO_FRONT_IN, Atlas.CAB_BACK,
                    1.45, END - 0.82, 11.80, new double[]{0}, 1.48, 1.10, 4.30, 16);
            Cabs.cab(k, in, glowIn, spec, 1);
        }

        // interior shell: low liner over the double-deck section, high liner over the vestibules
        double vestEnd = cab ? CAB_BACK : END - 0.03;
        // The low liner covers the double-deck section. The two shell2 calls fill the vestibules
        // between BELLY and each end, leaving room for the higher vestibule floor.
        CarModels.shell(in, LINER_LOW, (x, y) -> BELLY, Atlas.REGIO_WALL, LOW,
                3.95, Atlas.CEILING, -END, END, true, 2.4);
        CarModels.shell2(in, LINER_HIGH, (x, y) -> vestEnd, (x, y) -> BELLY, Atlas.REGIO_WALL, LOW,
                3.95, Atlas.CEILING, -END, END, true, 2.6);
        CarModels.shell2(in, LINER_HIGH, (x, y) -> -BELLY, (x, y) -> -(END - 0.03), Atlas.REGIO_WALL, LOW,
                3.95, Atlas.CEILING, -END, END, true, 2.6);
        CarModels.endWall(in, LINER_HIGH, -(END - 0.03), 1, Atlas.COACH_END_IN);
        if (!cab) CarModels.endWall(in, LINER_HIGH, vestEnd, -1, Atlas.COACH_END_IN);
        else CarModels.endWall(in, CAB_LINER, CAB_BACK - 0.01, -1, Atlas.COACH_END_IN);
        // lower deck floor; vestibule floors and ceilings at both ends
        in.box(-1.38, LOW - 0.05, -STAIR, 1.38, LOW, STAIR, null, Atlas.REGIO_FLOOR, null, null, null, null);
        for (int zEnd : new int[]{1, -1}) {
            // z1 differs per end because only the +z end can stop at the cab wall.
            double z0 = BELLY, z1 = zEnd > 0 ? vestEnd : END - 0.03;
            // The vestibule floor top is LO_Y0 + 0.05 = 1.25, which equals VEST, where the upward
            // stairs start.
            in.box(-1.38, LO_Y0, Math.min(zEnd * z0, zEnd * z1), 1.38, LO_Y0 + 0.05, Math.max(zEnd * z0, zEnd * z1),
                    null, Atlas.REGIO_FLOOR, null, null, null, null);
            in.box(-1.38, 3.40, Math.min(zEnd * z0, zEnd * z1), 1.38, 3.45, Math.max(zEnd * z0, zEnd * z1),
                    Atlas.CEILING, null, null, null, null, null);
            // upper deck floor over half of the stairwell bay
            in.box(0.0, 2.42, Math.min(zEnd * STAIR, zEnd * z0), 1.38, UP,
                    Math.max(zEnd * STAIR, zEnd * z0), Atlas.CEILING, Atlas.REGIO_FLOOR, null, null, null, null);
            // end wall above the upper stairs
            in.box(-1.38, UP, Math.min(zEnd * z0, zEnd * (z0 + 0.04)), 1.38, 4.16,
                    Math.max(zEnd * z0, zEnd * (z0 + 0.04)), new float[][]{Atlas.WALL_PANEL});
        }

        // upper deck floor
        in.box(-1.38, 2.42, -STAIR, 1.38, UP, STAIR, Atlas.CEILING, Atlas.REGIO_FLOOR, null, null, null, null);
        // stairwell: steps down to the lower deck and up to the upper deck, handrails
        for (int zEnd : new int[]{1, -1}) {
            // The stairwell bay from STAIR to BELLY is 1.3 long. It is split into 3 downward steps
            // on +x and 6 upward steps on -x, separated by the carriage face at x ±0.04.
            int seg = 3;
            for (int i = 0; i < seg; i++) {
                double z0 = BELLY - (i + 1) * (BELLY - STAIR) / seg, z1 = BELLY - i * (BELLY - STAIR) / seg;
                // The step tops fall by 0.21 each, from 1.04 through 0.83 to 0.62. The last step
                // is therefore flush with the lower floor LOW.
                double top = LO_Y0 + 0.05 - (i + 1) * 0.63 / seg;
                in.box(0.04, LOW, Math.min(zEnd * z0, zEnd * z1), 1.38, top, Math.max(zEnd * z0, zEnd * z1),
                        Atlas.STEP, Atlas.REGIO_FLOOR, Atlas.STEP, Atlas.STEP, Atlas.STEP, Atlas.STEP);
            }
            for (int i = 1; i <= seg * 2; i++) {
                double run = (BELLY - STAIR) / (seg * 2);
                // Each step is 0.217 long and rises by 0.217, from 1.467 up to 2.55 at i = 6,
                // which meets the upper deck floor UP.
                double z1 = BELLY - (i - 1) * run, z0 = BELLY - i * run, top = VEST + i * (UP - VEST) / (seg * 2);
                in.box(-1.38, LOW, Math.min(zEnd * z0, zEnd * z1), -0.04, top, Math.max(zEnd * z0, zEnd * z1),
                        Atlas.STEP, Atlas.REGIO_FLOOR, Atlas.STEP, Atlas.STEP, Atlas.STEP, Atlas.STEP);
            }
            // carriage face + handrails
            in.box(-0.04, LOW, Math.min(zEnd * STAIR, zEnd * BELLY), 0.04, 2.42,
                    Math.max(zEnd * STAIR, zEnd * BELLY), new float[][]{Atlas.WALL_PANEL});
            // Yellow handrail along the upward flight, above the carriage face whose top is at
            // 2.42.
            in.rod(0.0, 2.35, zEnd * BELLY, 0.0, 3.55, zEnd * STAIR, 0.020, Atlas.YELLOW);
            in.rod(0.06, LO_Y0 + 0.75, zEnd * BELLY, 0.06, 1.35, zEnd * STAIR, 0.020, Atlas.YELLOW);
            // Horizontal rail at the stairwell end of the upper deck, carried by the two posts in
            // the loop below.
            in.rod(-1.0, UP_Y0 + 0.6, zEnd * STAIR, -0.05, UP_Y0 + 0.6, zEnd * STAIR, 0.020, Atlas.METAL);
            for (double xo : new double[]{-1.0, -0.5}) {
                in.rod(xo, UP, zEnd * STAIR, xo, UP_Y0 + 0.6, zEnd * STAIR, 0.015, Atlas.METAL);
            }
            // vestibule grab poles
            for (int s : new int[]{1, -1}) in.cylY(s * 0.55, 2.25, zEnd * (DOOR_Z0 + DOOR_Z1) / 2, 0.022, 2.0,
                    8, Atlas.YELLOW, Atlas.YELLOW);
        }

        // seats: pairs of double seats per window bay on both decks
        for (double zc : WIN) {
            for (int s : new int[]{1, -1}) {
                double xc = s * 0.80;
                for (double y0 : new double[]{LOW, UP}) {
                    // The facing pair passes opposite flags and opposite side signs, so the two
                    // seats mirror each other.
                    CarModels.doubleSeat(in, xc, y0, zc - 0.55, false, -s, Atlas.REGIO_SEAT);
                    CarModels.doubleSeat(in, xc, y0, zc + 0.55, true, s, Atlas.REGIO_SEAT);
                }
                // window sills on both decks
                in.box(Math.min(s * 1.28, s * 1.40), LO_Y0 - 0.05, zc - 0.78, Math.max(s * 1.28, s * 1.40),
                        LO_Y0 - 0.01, zc + 0.78, new float[][]{Atlas.WALL_PANEL});
                in.box(Math.min(s * 1.28, s * 1.40), UP_Y0 - 0.05, zc - 0.78, Math.max(s * 1.28, s * 1.40),
                        UP_Y0 - 0.01, zc + 0.78, new float[][]{Atlas.WALL_PANEL});
            }
        }

        // interior: ceiling light strips on both decks
        for (int s : new int[]{1, -1}) {
            // The lower-deck strip sits at y 2.415, just under the upper floor underside at 2.42,
            // with a downward normal.
            glowIn.quad(MeshBuilder.p(s * 0.42, 2.415, -6.6), MeshBuilder.p(s * 0.60, 2.415, -6.6),
                    MeshBuilder.p(s * 0.60, 2.415, 6.6), MeshBuilder.p(s * 0.42, 2.415, 6.6),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
            // upper deck light strip
            glowIn.quad(MeshBuilder.p(s * 0.40, 4.135, -7.8), MeshBuilder.p(s * 0.58, 4.135, -7.8),
                    MeshBuilder.p(s * 0.58, 4.135, 7.8), MeshBuilder.p(s * 0.40, 4.135, 7.8),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
        }
        // vestibule lights and route screens
        for (int zEnd : new int[]{1, -1}) {
            // Vestibule ceiling light placed 0.005 below the vestibule ceiling at 3.40.
            double yC = 3.40, zc = zEnd * 10.4;
            glowIn.quad(MeshBuilder.p(-0.5, yC - 0.005, zc - 0.6), MeshBuilder.p(0.5, yC - 0.005, zc - 0.6),
                    MeshBuilder.p(0.5, yC - 0.005, zc + 0.6), MeshBuilder.p(-0.5, yC - 0.005, zc + 0.6),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
            // At 8.18 the screen backs onto the wall above the upper stairs, which starts at BELLY
            // = 8.2. It faces into the car.
            double zs = zEnd * 8.18;
            in.box(0.20, 3.30, Math.min(zs, zs - zEnd * 0.05), 1.00, 3.52, Math.max(zs, zs - zEnd * 0.05),
                    new float[][]{Atlas.SCREEN});
            // The text sits 0.052 from zs, so it lies just past the screen's 0.05 inner face. The
            // 180 or 0 degree turn makes it face inward at either end.
            k.display(0.60F, 3.41F, (float) (zs - zEnd * 0.052), zEnd > 0 ? 180F : 0F, 0F, 0.0045F, 160F,
                    0, 0xFFFFA020);
            // This screen hangs at the stairwell bay edge at 6.65, carried on a rod from the upper
            // floor underside at 2.42.
            double zl = zEnd * 6.65;
            in.box(-0.42, 2.1, Math.min(zl, zl - zEnd * 0.05), 0.42, 2.32,
                    Math.max(zl, zl - zEnd * 0.05), new float[][]{Atlas.SCREEN});
            // hanger rod carrying the stairwell screen
            in.rod(0, 2.32, zl, 0, 2.42, zl, 0.015, Atlas.METAL);
            k.display(0.0F, 2.21F, (float) (zl - zEnd * 0.052), zEnd > 0 ? 180F : 0F, 0F, 0.0045F, 160F, 0,
                    0xFFFFA020);
        }

        // bogies and wheelsets
        var bs = new CarModels.BogieSpec((float) type.wheelRadius, 2.50F, 0.86F, cab, !cab, false);
        var bFar = new MeshBuilder();
        var bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        // Two bogies with two wheelsets each make four wheelsets. The shared bogie meshes are
        // passed once to finish.
        for (int b : new int[]{1, -1}) {
            for (float z : new float[]{-1.25F, 1.25F}) k.wheelset(ws, wf, b, bs.r(), z);
        }
        return k.finish(bFar, bNear);
    }
}
