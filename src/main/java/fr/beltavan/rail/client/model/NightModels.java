/*
 * Builds the 3D model of a couchette sleeping car. couchette() reads dimensions from CarType and
 * opens a CarModel.Kit. It draws into three body meshes and one glow mesh taken from the kit, in
 * this order: the outer shell with its doors, rails and roof fittings; an inner liner holding ten
 * compartments laid along Z; then bogies and wheelsets, which k.finish combines with the rest. The
 * static constants set the half-length, floor height, corridor wall and door opening, and they are
 * shared by every step. Mirrored parts come from loops over end and side signs of 1 and -1.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

/**
 * Static holder of shared dimensions plus the couchette factory; the private constructor stops
 * instantiation.
 */
final class NightModels {
    private NightModels() {
    }

    /**
     * Half-length of the body along Z, so the car spans -13 to 13 and gangway pieces start at
     * these ends.
     */
    static final double END = 13;
    static final double FLOOR = 1.25;
    /**
     * X of the corridor partition; compartment furniture runs from here to the +X wall, leaving
     * the corridor on the -X side.
     */
    static final double CORR = -0.5;
    // Z centres of the ten compartments
    static final double[] COMP = new double[10];
    /**
     * Door opening along Z at the +Z end; each use multiplies by end and sorts with min/max to
     * mirror it to the -Z end.
     */
    static final double DOOR_Z0 = 11, DOOR_Z1 = 11.85;
    static final double DOOR_Y0 = 1.28, DOOR_Y1 = 3.12;

    static {
        for (int i = 0; i < 10; i++) {
            // Centres are -8.775 + 1.95*i, giving -8.775 through 8.775, symmetric about zero;
            // compartments are 1.95 long, so zc ± 0.975 makes them abut.
            COMP[i] = -13.5 * 0.65 + 1.95 * i;
        }
    }

    static CarModel couchette() {
        CarType type = CarType.COUCHETTE;
        // The model is sized from the car type's bogie half-spacing and wheel radius, cast to
        // float.
        CarModel model = new CarModel((float) type.bogieHalf, (float) type.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(model);
        MeshBuilder far = k.body(0);
        MeshBuilder near = k.body(1);
        MeshBuilder in = k.body(2);
        MeshBuilder glowIn = k.glow(2);

        // Outer shell with a constant end depth of END over the full length -END to END.
        CarModels.shell(far, CarModels.COACH_SHELL, (x, y) -> END, Atlas.COUCHETTE_SIDE, 1, 3.35,
                Atlas.ROOF, -END, END, false, 2.4);

        for (int end : new int[]{1, -1}) {
            double ze = end * END;
            CarModels.endWall(far, CarModels.COACH_SHELL, ze, end, Atlas.COUCHETTE_END);
        }

        far.box(-1.30, FLOOR - 0.26, -END, 1.30, FLOOR - 0.25, END, Atlas.UNDER,
                null, null, null, null, null);
        for (int side : new int[]{1, -1}) {
            // Sorting side*1.18 and side*1.33 keeps the box corners ordered; for side -1 this
            // gives -1.33 to -1.18.
            far.box(Math.min(side * 1.18, side * 1.33), FLOOR - 0.35, -END + 0.05,
                    Math.max(side * 1.18, side * 1.33), FLOOR - 0.25, END - 0.05, Atlas.NIGHT);
        }

        for (int end : new int[]{1, -1}) {
            for (int side : new int[]{1, -1}) {
                MeshBuilder d = new MeshBuilder();
                double x0 = side * 1.425, x1 = side * 1.46;
                // Door slab 0.035 thick at x ±1.425 to ±1.46; the last two face textures swap with
                // side so each side's faces mirror the other.
                d.box(Math.min(x0, x1), DOOR_Y0, Math.min(end * DOOR_Z0, end * DOOR_Z1),
                        Math.max(x0, x1), DOOR_Y1, Math.max(end * DOOR_Z0, end * DOOR_Z1),
                        Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.BLACK, Atlas.BLACK,
                        side > 0 ? Atlas.DOOR_IN : Atlas.COUCHETTE_DOOR,
                        side > 0 ? Atlas.COUCHETTE_DOOR : Atlas.DOOR_IN);
                k.door(d, (float) (-end * 0.9), (float) (side * 0.05));
                // Two step plates at heights 0.62 and 0.92 beneath each door, spanning its Z
                // range.
                for (double y : new double[]{0.62, 0.92}) {
                    near.box(Math.min(side * 1.28, side * 1.48), y - 0.03, Math.min(end * DOOR_Z0, end * DOOR_Z1),
                            Math.max(side * 1.28, side * 1.48), y, Math.max(end * DOOR_Z0, end * DOOR_Z1),
                            Atlas.STEP);
                }
                // Handrails flank the opening at z 10.92 and 11.93, each a vertical rod from 1.3
                // to 2.6 held off the body by short rods at 1.4 and 2.5.
                for (double zr : new double[]{DOOR_Z0 - 0.08, DOOR_Z1 + 0.08}) {
                    near.rod(side * 1.5, 1.3, end * zr, side * 1.5, 2.6, end * zr, 0.016, Atlas.METAL);
                    for (double y : new double[]{1.4, 2.5}) {
                        near.rod(side * 1.4, y, end * zr, side * 1.5, y, end * zr, 0.014, Atlas.METAL);
                    }
                }
                for (double zr : new double[]{DOOR_Z0 + 0.1, DOOR_Z1 - 0.1}) {
                    near.rod(side * 1.36, 0.58, end * zr, side * 1.36, 1.02, end * zr, 0.018, Atlas.DARKMETAL);
                }
            }
        }

        for (int side : new int[]{1, -1}) {
            // One 1.24-long frame, y 2.02 to 2.92, centred on each compartment, plus a smaller
            // frame per end between 10.1 and 10.6.
            for (double zc : COMP) CarModels.windowFrame(near, side, 1.33, 1.432, zc - 0.62, zc + 0.62, 2.02, 2.92);
            for (int end : new int[]{1, -1}) CarModels.windowFrame(near, side, 1.33, 1.432, end * 10.1, end * 10.6, 2.10, 2.80);
        }

        for (int end : new int[]{1, -1}) {
            // Six 0.035-deep slabs stacked outward from END (13 to 13.21), alternating half-width
            // 0.62/0.58 and top 3.43/3.40.
            for (int f = 0; f < 6; f++) {
                double w = f % 2 == 0 ? 0.62 : 0.58;
                double z0 = end * (END + f * 0.035);
                double z1 = end * (END + (f + 1) * 0.035);
                far.box(-w, FLOOR + 0.05, Math.min(z0, z1), w, 3.40 + (f % 2 == 0 ? 0.03 : 0),
                        Math.max(z0, z1), Atlas.RUBBER);
            }
            far.box(-0.75, 3.88, Math.min(end * 9.6, end * 12.3), 0.75, 4.10, Math.max(end * 9.6, end * 12.3),
                    Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
            near.cylY(0, 4.105, end * 10.9, 0.28, 0.01, 14, Atlas.BLACK, Atlas.GRILLE);
            for (int side : new int[]{1, -1}) {
                MeshBuilder lb = new MeshBuilder();
                // Lamp lens at x ±1.0, height 1.42, protruding 0.04 past END; each end's pair is
                // registered with that end.
                lb.cylinder(MeshBuilder.p(side * 1.0, 1.42, end * END), MeshBuilder.p(side * 1.0, 1.42, end * (END + 0.04)),
                        0.07, 10, Atlas.BLACK, Atlas.LENS);
                k.lamp(lb, end, false);
            }
        }
        // Ten roof pieces at z -9.0, -7.05, … 8.55; the 9.01 bound absorbs floating-point drift in
        // the 1.95 steps.
        for (double z = -9.0; z <= 9.01; z += 1.95) {
            near.box(-0.28, 3.935, z - 0.2, 0.28, 3.97, z + 0.2, Atlas.ROOF);
        }
        far.box(-1.05, 0.55, -6.2, 1.05, 0.95, -2.0, Atlas.DARKMETAL);
        near.cylZ(-0.7, 0.74, 2.5, 0.26, 2.6, 14, Atlas.METAL, Atlas.METAL);
        near.cylZ(0.75, 0.74, 2.5, 0.26, 2.6, 14, Atlas.METAL, Atlas.METAL);
        far.box(-0.90, 0.62, 5.0, 0.90, 0.95, 6.4, Atlas.DARKMETAL);

        CarModels.buffersAndCoupling(far, near, END, END + 0.2, false);

        // Inner liner sits 0.03 inside END so it does not coincide with the outer shell; end walls
        // use -end, the opposite sign from the outer ones.
        CarModels.shell(in, CarModels.COACH_LINER, (x, y) -> END - 0.03, Atlas.COUCHETTE_WALL, FLOOR, 3.20,
                Atlas.CEILING, -END, END, true, 2.4);

        for (int end : new int[]{1, -1}) {
            CarModels.endWall(in, CarModels.COACH_LINER, end * (END - 0.03), -end, Atlas.COACH_END_IN);
        }

        // Carpet in 2.0-long strips from -13 to 13; min clamps the last strip to END if the length
        // is not a multiple of 2.
        for (double z = -END; z < END - 0.01; z += 2.0) {
            in.box(-1.31, FLOOR - 0.01, z, 1.31, FLOOR, Math.min(END, z + 2.0), null, Atlas.CARPET, null, null, null, null);
        }
        // Outer bounds of the compartment block, -9.75 and 9.75.
        double z0c = COMP[0] - 0.975, z1c = COMP[9] + 0.975;

        for (double zc : COMP) {
            double zA = zc - 0.975, zB = zc + 0.975;
            // Partition pieces leave an opening 0.80 wide and up to FLOOR+1.13 (2.38); the third
            // box fills above it. The door panel covers 0.55 of that width.
            in.box(CORR - 0.03, FLOOR, zA, CORR, 3.30, zc - 0.40, Atlas.WOOD);
            in.box(CORR - 0.03, FLOOR, zc + 0.40, CORR, 3.30, zB, Atlas.WOOD);
            in.box(CORR - 0.03, FLOOR + 1.13, zc - 0.40, CORR, 3.30, zc + 0.40, Atlas.WOOD);
            in.box(CORR - 0.05, FLOOR, zc - 0.40, CORR - 0.035, FLOOR + 1.13, zc + 0.15, Atlas.PARTITION_DOOR);
            for (int s : new int[]{-1, 1}) {
                double za = zc + s * 0.30, zb = zc + s * 0.955;
                // Berth tops at 1.70, 2.43 and 3.15; only the last two exceed FLOOR+1 = 2.25, so
                // the lowest berth gets no rail.
                for (double top : new double[]{1.70, 2.4299999999999997, 3.15}) {
                    in.box(CORR + 0.02, top - 0.12, Math.min(za, zb), 1.30, top - 0.04, Math.max(za, zb), Atlas.WOOD);
                    in.box(CORR + 0.04, top - 0.04, Math.min(za, zb) + 0.02, 1.28, top + 0.02, Math.max(za, zb) - 0.02, Atlas.COUCHETTE_BED);
                    in.box(1.02, top + 0.02, Math.min(za, zb) + 0.05, 1.26, top + 0.08, Math.max(za, zb) - 0.05, Atlas.HEADREST);
                    // guard rail on the upper berths only
                    if (top > FLOOR + 1) {
                        in.rod(CORR + 0.05, top + 0.12, za, CORR + 0.05, top + 0.12, zb, 0.012, Atlas.METAL);
                    }
                }
                // Base block below each berth stack, from the floor to FLOOR+0.33.
                in.box(CORR + 0.02, FLOOR, Math.min(za, zb), 1.30, FLOOR + 0.33, Math.max(za, zb), Atlas.WOOD);
            }
            in.box(0.98, FLOOR + 0.70, zc - 0.25, 1.31, FLOOR + 0.73, zc + 0.25, Atlas.TABLE);
            // Rail at FLOOR+1.75 spanning zc ± 0.70, the same height as the tops of the red panels
            // at zc ± 0.50 to 0.70.
            in.rod(1.26, FLOOR + 1.75, zc - 0.70, 1.26, FLOOR + 1.75, zc + 0.70, 0.010, Atlas.METAL);
            for (int s : new int[]{-1, 1}) {
                double za = zc + s * 0.50, zb = zc + s * 0.70;
                in.box(1.22, FLOOR + 0.75, Math.min(za, zb), 1.29, FLOOR + 1.75, Math.max(za, zb), Atlas.RED);
                in.box(1.24, FLOOR + 1.73, zc + s * 0.40 - 0.04, 1.31, FLOOR + 1.81, zc + s * 0.40 + 0.04, Atlas.DARKMETAL);
            }

            in.rod(-0.30, FLOOR, zc - 0.28, -0.30, 3.25, zc - 0.28, 0.015, Atlas.METAL);
            in.rod(-0.30, FLOOR, zc + 0.28, -0.30, 3.25, zc + 0.28, 0.015, Atlas.METAL);
            // Rungs at 1.55, 1.85 … 3.05, six in all, between the two uprights at zc ± 0.28.
            for (double y = FLOOR + 0.30; y < 3.25; y += 0.30) in.rod(-0.30, y, zc - 0.28, -0.30, y, zc + 0.28, 0.010, Atlas.METAL);

            glowIn.quad(MeshBuilder.p(0.25, 3.43, zc - 0.20), MeshBuilder.p(0.65, 3.43, zc - 0.20),
                    MeshBuilder.p(0.65, 3.43, zc + 0.20), MeshBuilder.p(0.25, 3.43, zc + 0.20),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0),
                    0, -1, 0);
            in.box(-1.31, FLOOR + 0.45, zc - 0.22, -1.05, FLOOR + 0.50, zc + 0.22, Atlas.LEATHER);
        }

        for (int i = 1; i < COMP.length; i++) {
            // The midpoint equals COMP[i-1] + 0.975, the shared boundary, giving nine walls; the
            // loop below adds the two outer ones at ±9.75.
            double zw = (COMP[i - 1] + COMP[i]) / 2;
            in.box(CORR, FLOOR, zw - 0.02, 1.31, 3.30, zw + 0.02, Atlas.WOOD);
        }
        for (double zw : new double[]{z0c, z1c}) {
            in.box(CORR, FLOOR, zw - 0.02, 1.31, 3.30, zw + 0.02, Atlas.WOOD);
        }
        // Rod and light strip run the full compartment block on the corridor side, from z0c to
        // z1c.
        in.rod(-1.3, FLOOR + 0.95, z0c, -1.3, FLOOR + 0.95, z1c, 0.018, Atlas.GOLD);
        glowIn.quad(MeshBuilder.p(-1.05, 3.43, z0c), MeshBuilder.p(-0.75, 3.43, z0c),
                MeshBuilder.p(-0.75, 3.43, z1c), MeshBuilder.p(-1.05, 3.43, z1c),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0),
                0, -1, 0);

        for (int end : new int[]{1, -1}) {
            double a = end * 9.80, b = end * 10.85;
            // Two 0.04-thick cross walls at ±9.80 and ±10.85, joined by a wall at x -0.24 to -0.2,
            // enclose a room just beyond the last compartment.
            in.box(CORR + 0.3, FLOOR, Math.min(a, a + end * 0.04), 1.31, 3.30, Math.max(a, a + end * 0.04), Atlas.WALL_PANEL);
            in.box(CORR + 0.3, FLOOR, Math.min(b, b - end * 0.04), 1.31, 3.30, Math.max(b, b - end * 0.04), Atlas.WALL_PANEL);
            in.box(CORR + 0.26, FLOOR, Math.min(a, b), CORR + 0.3, 3.30, Math.max(a, b), Atlas.WALL_PANEL);
            double zs = end * 9.76;
            in.box(-1.00, 2.70, Math.min(zs, zs - end * 0.04), -0.30, 2.92, Math.max(zs, zs - end * 0.04), Atlas.SCREEN);
            // Display sits 0.002 in front of the screen face, which spans zs to zs - end*0.04, and
            // is turned 180 degrees at the +Z end.
            k.display(-0.65f, 2.81f, (float) (zs - end * 0.042), end > 0 ? 180f : 0f, 0, 0.004f, 150, 0, 0xFFFFA020);
        }

        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) type.wheelRadius, 2.56f, 0.86f, false, true, false);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        // Four wheelsets: two per bogie at z ±1.28, half of the 2.56 given to BogieSpec.
        for (int b : new int[]{1, -1}) for (float z : new float[]{-1.28f, 1.28f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }
}
