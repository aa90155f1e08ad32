/*
 * Builds the tram's two car meshes: a cab car with a curved nose and an intermediate car. `build`
 * takes one flag that selects the front extent, window ranges, door positions and side textures.
 * It then fills three body meshes (far, near, interior) and an interior glow mesh through a
 * `CarModel.Kit`, adds separate door leaves and buttons, and adds roof gear, podium seating,
 * screens and wheelsets before `kit.finish`. `nose` is the only description of the cab's curved
 * front, so the shell, lamps, mirrors, wiper, display, skirt and cab interior all sample it and
 * stay on the same surface.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.function.DoubleBinaryOperator;

/** Modeles du tramway : caisse avec cabine et caisse intermediaire. */
final class TramModels {

    private TramModels() {}

    /**
     * Interior floor boxes end at FLOOR; the raised podiums run from FLOOR up to PODIUM.
     */
    static final double FLOOR = 0.35, PODIUM = 0.80;
    static final double NOSE = 6.6;
    /**
     * CAB_BACK is where the cab car's passenger interior stops and the driver's cab begins; ±PIV
     * bounds the end gangway frames and the z range passed to the shells.
     */
    static final double CAB_BACK = 4.35, PIV = 3.5;
    static final double WIN_Y0 = 0.95, WIN_Y1 = 2.55;
    static final double DOOR_Y0 = 0.38, DOOR_Y1 = 2.48;

    /**
     * Window z ranges as {start, end}, one frame per side each. Each pair leaves a gap for the
     * door: cab 0.35..2.05 around a door at 0.55..1.85, mid -0.85..0.85 around a door at
     * -0.65..0.65.
     */
    static final double[][] CAB_WINS = {{-3.3, 0.35}, {2.05, 4.3}};
    static final double[][] MID_WINS = {{-3.3, -0.85}, {0.85, 3.3}};

    /** Profil exterieur de la caisse. */
    static final CarModels.Profile SHELL = new CarModels.Profile(new double[][]{
            {1.16, 0.25}, {1.20, 0.32}, {1.20, 0.60}, {1.20, 1.00},
            {1.20, 1.60}, {1.20, 2.20}, {1.19, WIN_Y1}, {1.16, 2.85},
            {1.08, 2.98}, {0.92, 3.08}, {0.60, 3.15}, {0.30, 3.18}, {0.00, 3.19}}, 7);

    /**
     * Each profile's trailing int is one past the index of its WIN_Y1 point (SHELL 6→7, LINER 4→5,
     * CAB_LINER 3→4), so it must move if points are added below that row.
     */
    static final CarModels.Profile LINER = new CarModels.Profile(new double[][]{
            {1.12, 0.35}, {1.14, 0.45}, {1.14, 0.95}, {1.14, 2.20},
            {1.13, WIN_Y1}, {1.08, 2.70}, {0.95, 2.80}, {0.70, 2.86}, {0.35, 2.89}, {0.00, 2.90}}, 5);

    /**
     * Same as LINER without the points below 0.85, because the cab interior spec starts at height
     * 0.85.
     */
    static final CarModels.Profile CAB_LINER = new CarModels.Profile(new double[][]{
            {1.12, 0.85}, {1.14, 0.95}, {1.14, 2.20},
            {1.13, WIN_Y1}, {1.08, 2.70}, {0.95, 2.80}, {0.70, 2.86}, {0.35, 2.89}, {0.00, 2.90}}, 4);

    /** Profondeur z de la face avant en fonction de (x, y) : bombee en hauteur, arrondie sur les cotes. */
    static double nose(double x, double y) {
        double z;
        // Below 1.05 the front leans back slightly (y=0.25 gives 6.6-0.15=6.45). It is flush at
        // 1.05, and recedes by 0.45 up to 2.78, giving 6.15. The top branch starts from the same
        // 6.15, so the curve is continuous, and reaches 5.60 at the roof edge 3.19.
        if (y < 1.05) {
            z = NOSE - 0.15 * Math.pow((1.05 - y) / 0.8, 2.0);
        } else if (y < 2.78) {
            z = NOSE - 0.45 * Math.pow((y - 1.05) / 1.73, 1.3);
        } else {
            z = (NOSE - 0.45) - 0.55 * Math.pow((y - 2.78) / 0.41, 1.5);
        }
        // Corner rounding applies only for |x| > 0.45 and reaches its full 0.80 at |x| = 1.20, so
        // at y=1.05 the side edge sits at z=5.80.
        double c = CarModels.clamp01((Math.abs(x) - 0.45) / 0.75);
        return z - 0.80 * Math.pow(c, 1.8);
    }

    static CarModel cab() { return build(true); }
    static CarModel mid() { return build(false); }

    static CarModel build(boolean cab) {
        CarType type = cab ? CarType.TRAM_CAB : CarType.TRAM_MID;
        double zFront = cab ? NOSE : 3.45;
        double zRear = -3.45;
        double[][] wins = cab ? CAB_WINS : MID_WINS;
        double door0 = cab ? 0.55 : -0.65;
        double door1 = cab ? 1.85 : 0.65;
        float[] sideL = cab ? Atlas.TRAM_CAB_SIDE : Atlas.TRAM_MID_SIDE;
        // Only the cab car needs a separate right-side texture; the mid car uses one texture for
        // both sides.
        float[] sideR = cab ? Atlas.TRAM_CAB_SIDE_R : Atlas.TRAM_MID_SIDE;
        double zt0 = -PIV, zt1 = cab ? NOSE : PIV;

        CarModel model = new CarModel(3.5f, (float) type.wheelRadius);
        CarModel.Kit kit = new CarModel.Kit(model);
        MeshBuilder far = kit.body(0);
        MeshBuilder near = kit.body(1);
        MeshBuilder in = kit.body(2);
        MeshBuilder glowIn = kit.glow(2);

        // The cab car's front follows the curved nose, while the mid car's front is the flat plane
        // z=3.45; the rear is flat on both.
        DoubleBinaryOperator front = cab ? (x, y) -> nose(x, y) : (x, y) -> zFront;
        CarModels.shellLR(far, SHELL, front, (x, y) -> zRear,
                sideL, sideR, 0.25, 2.85, Atlas.ROOF, zt0, zt1, false, 1.7);
        // The underframe stops 0.60 short of the cab nose, against 0.05 on the flat front.
        far.box(-1.16, 0.24, zRear + 0.05, 1.16, 0.25, zFront - (cab ? 0.60 : 0.05),
                Atlas.UNDER, null, null, null, null, null);

        // The cab car only gets a rear gangway; the mid car gets both. For end=-1, z0=-3.45 and
        // the frame spans za=-3.5 to zb=-3.45; min/max keep each box's corners ordered whichever
        // the sign.
        for (int end : cab ? new int[]{-1} : new int[]{1, -1}) {
            double z0 = end * 3.45;
            double za = Math.min(z0, end * PIV);
            double zb = Math.max(z0, end * PIV);
            CarModels.endWall(far, SHELL, z0, end, Atlas.TRAM_END);
            for (int side : new int[]{1, -1}) {
                far.box(Math.min(side * 0.90, side * 1.02), 0.36, za,
                        Math.max(side * 0.90, side * 1.02), 2.50, zb, Atlas.RUBBER);
            }
            far.box(-1.02, 2.45, za, 1.02, 2.56, zb, Atlas.RUBBER);
            far.box(-0.90, 0.31, za, 0.90, FLOOR, zb, Atlas.DARKMETAL, Atlas.METRO_FLOOR, null, null, null, null);
            far.box(-1.16, 2.86, za, 1.16, 3.10, zb, Atlas.RUBBER);
        }

        if (cab) {
            // ---- Face avant ----
            CarModels.frontSurface(far, SHELL, (x, y) -> nose(x, y),
                    1, Atlas.TRAM_FRONT, false, 0.0, 1.2, 0.25, 3.25, 18);

            // Phares et retroviseurs.
            for (int side : new int[]{1, -1}) {
                // The lamp housing is modelled in local coordinates at the nose point (±0.78,
                // 0.78), so push/translate/pop keep its box relative to the curved surface.
                double x = side * 0.78, y = 0.78, z = nose(x, y);
                near.push().translate(x, y, z);
                near.box(-0.20, -0.06, -0.15, 0.20, 0.06, 0.01, Atlas.BLACK);
                near.pop();
                CarModels.lampDisc(kit, x - side * 0.08, y, z + 0.02, 1, true, 0.045);
                CarModels.lampDisc(kit, x + side * 0.11, y, z + 0.02, 1, false, 0.035);
                // The mirror arm starts at the body edge 0.25 behind the nose surface and reaches
                // out to x=±1.42.
                double xm = side * 1.20, ym = 2.25, zm = nose(xm, ym) - 0.25;
                near.rod(xm, ym, zm, side * 1.42, ym + 0.05, zm + 0.05, 0.018, Atlas.BLACK);
                near.boxC(side * 1.44, ym + 0.02, zm + 0.08, 0.06, 0.22, 0.12, Atlas.RED);
            }
            near.rod(-0.35, 1.25, nose(-0.35, 1.25) + 0.02,
                    0.25, 2.45, nose(0.25, 2.45) + 0.02, 0.011, Atlas.BLACK);
            kit.display(0f, 2.95f, (float) (nose(0, 2.95) + 0.015), 0f, 0f, 0.005f, 140,
                    2, 0xFFFFA020);
            // Ten 0.19-wide skirt segments span x=-0.95..0.95. Each ends 0.02 behind the smaller
            // nose depth at its two edges, so the box never passes the curved front.
            for (int i = 0; i < 10; i++) {
                double xa = -0.95 + i * 0.19, xb = xa + 0.19;
                double zt = Math.min(nose(xa, 0.27), nose(xb, 0.27)) - 0.02;
                near.box(xa, 0.22, 5.95,
                        xb, 0.30, zt, Atlas.DARKMETAL);
            }

            // Interieur cabine.
            Cabs.Spec spec = new Cabs.Spec(CAB_LINER, SHELL, (x, y) -> nose(x, y),
                    CAB_BACK, NOSE, Atlas.TRAM_CAB_WALL,
                    0.85, 2.70, Atlas.TRAM_FRONT_IN, Atlas.CAB_BACK,
                    0.85, 5.05, 4.65, new double[]{0}, 1.2, 0.25, 3.25, 18);
            Cabs.cab(kit, in, glowIn, spec, 1);
        }

        // ---- Portes / vitres / bouton ----
        double dzc = (door0 + door1) / 2;
        // dzc is the door centre (cab 1.2, mid 0). Each leaf runs 0.65 from it in its own
        // direction, so the two leaves fill the 1.3 opening door0..door1.
        for (int side : new int[]{1, -1}) {
            for (int leaf : new int[]{-1, 1}) {
                MeshBuilder door = new MeshBuilder();
                double za = dzc, zb = dzc + leaf * 0.65;
                double x0 = side * 1.202, x1 = side * 1.22;
                // The last two face textures swap with side, so the inner and outer door textures
                // trade places between the two sides of the car.
                door.box(Math.min(x0, x1), DOOR_Y0, Math.min(za, zb), Math.max(x0, x1), DOOR_Y1, Math.max(za, zb),
                        Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.RUBBER, Atlas.RUBBER,
                        side > 0 ? Atlas.TRAM_DOOR_IN : Atlas.TRAM_DOOR,
                        side > 0 ? Atlas.TRAM_DOOR : Atlas.TRAM_DOOR_IN);
                kit.door(door, (float) (leaf * 0.62), (float) (side * 0.06));
            }
            MeshBuilder btn = new MeshBuilder();
            // The door button sits 0.08 to 0.18 beyond the door's door1 edge, on the outer skin.
            btn.box(Math.min(side * 1.20, side * 1.23), 1.05, door1 + 0.08,
                    Math.max(side * 1.20, side * 1.23), 1.17, door1 + 0.18, Atlas.LED_GREEN);
            // The button is a separate part flagged as glowing rather than part of the body
            // meshes.
            kit.add(btn).glow = true;

            for (double[] w : wins) {
                CarModels.windowFrame(near, side, 1.14, 1.205, w[0], w[1], WIN_Y0, WIN_Y1);
            }
        }

        // ---- Toit ----
        far.box(-0.95, 3.12, zRear + 0.20, 0.95, 3.32, cab ? 4.2 : zFront - 0.2,
                Atlas.DARKMETAL, Atlas.ROOF, Atlas.ROOF, Atlas.ROOF, Atlas.ROOF, Atlas.ROOF);
        // The cab car carries a roof box with two fans; the mid car carries the pantograph plus an
        // equipment box at each end, spanning 1.6 to 3.1 from centre.
        if (cab) {
            far.box(-0.80, 3.30, -2.60, 0.80, 3.55, 1.20,
                    Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
            for (double z : new double[]{-1.90, -0.30}) {
                near.cylY(0, 3.555, z, 0.28, 0.010, 16, Atlas.BLACK, Atlas.FAN);
            }
        } else {
            CarModels.pantograph(far, near, 0, 1, 3.32);
            for (int end : new int[]{1, -1}) {
                far.box(-0.75, 3.30, Math.min(end * 1.6, end * 3.1), 0.75, 3.50, Math.max(end * 1.6, end * 3.1),
                        Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
            }
        }

        // ---- Interieur ----
        double zIn1 = cab ? CAB_BACK : zFront - 0.02, zIn0 = zRear + 0.02;
        // The cab car's passenger interior stops at CAB_BACK, where the cab interior takes over.
        // The mid car's interior stops 0.02 inside each end.
        CarModels.shell2(in, LINER, (x, y) -> zIn1, (x, y) -> zIn0,
                cab ? Atlas.TRAM_WALL_CAB : Atlas.TRAM_WALL_MID,
                FLOOR, 2.60, Atlas.CEILING, zt0, cab ? CAB_BACK : PIV, true, 1.6);
        if (cab) {
            // The interior end wall at 4.34 sits just behind CAB_BACK (4.35), facing the passenger
            // area.
            CarModels.endWall(in, CAB_LINER, 4.34, -1, Atlas.COACH_END_IN);
        }
        // The low floor covers only the door zone z=-2..2; each podium raises the floor beyond it.
        in.box(-1.12, 0.31, -2.0, 1.12, FLOOR, 2.0, null, Atlas.METRO_FLOOR, null, null, null, null);
        double[][] podiums = cab ? new double[][]{{zIn0, -2.0}, {2.0, CAB_BACK}} : new double[][]{{zIn0, -2.0}, {2.0, zIn1}};
        for (double[] pd : podiums) {
            in.box(-1.12, FLOOR, pd[0], 1.12, PODIUM, pd[1], Atlas.STEP, Atlas.METRO_FLOOR, Atlas.STEP, Atlas.STEP, null, null);
            double zc = (pd[0] + pd[1]) / 2;
            // The rear podium is found by its end at -2.0, with a tolerance for floating-point
            // values.
            boolean rear = pd[1] <= -1.999999;            // podium arriere
            for (int side : new int[]{1, -1}) {
                double cx = side * 0.66;
                // In both cases the seat at zc+0.35 faces +z and the one at zc-0.35 is turned, so
                // the pair sit back to back; the flag only changes the call order.
                singleSeat(in, cx, PODIUM, zc + (rear ? -0.35 : 0.35), rear);
                singleSeat(in, cx, PODIUM, zc + (rear ? 0.35 : -0.35), !rear);
            }
            // The yellow strip marks the 0.30 of podium edge nearest the low floor.
            in.box(-0.12, FLOOR, rear ? pd[1] - 0.30 : pd[0], 0.12, PODIUM,
                    rear ? pd[1] : pd[0] + 0.30, new float[][]{Atlas.YELLOW});
        }
        for (int side : new int[]{1, -1}) {
            // Grab poles stand 0.15 outside each door edge.
            in.cylY(side * 0.45, 1.60, door0 - 0.15, 0.02, 2.5, 8, Atlas.METAL, Atlas.METAL);
            in.cylY(side * 0.45, 1.60, door1 + 0.15, 0.02, 2.5, 8, Atlas.METAL, Atlas.METAL);
            in.box(Math.min(side * 0.85, side * 1.12), FLOOR, door0, Math.max(side * 0.85, side * 1.12),
                    0.354, door1, Atlas.YELLOW);
            in.rod(side * 0.70, 2.45, zIn0 + 0.20, side * 0.70, 2.45, zIn1 - 0.20, 0.018, Atlas.METAL);
            double x0 = side * 0.30, x1 = side * 0.46;
            glowIn.quad(MeshBuilder.p(x0, 2.875, zIn0 + 0.20), MeshBuilder.p(x1, 2.875, zIn0 + 0.20),
                    MeshBuilder.p(x1, 2.875, zIn1 - 0.20), MeshBuilder.p(x0, 2.875, zIn1 - 0.20),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0),
                    0f, -1f, 0f);
        }
        in.cylY(0, 1.60, dzc, 0.022, 2.50, 8, Atlas.YELLOW, Atlas.YELLOW);

        for (int dir : new int[]{1, -1}) {
            // Two screen faces 0.04 apart sit back to back at dzc-1.6 on the cab car and dzc+1.9
            // on the mid car. Each display is offset 0.042 outward, and the one for dir=-1 is
            // turned 180 degrees.
            double zs = dzc + (cab ? -1.6 : 1.9) + dir * 0.03;
            double zs2 = zs + dir * 0.04;
            in.box(-0.40, 2.50, Math.min(zs, zs2), 0.40, 2.70, Math.max(zs, zs2), Atlas.SCREEN);
            kit.display(0f, 2.60f, (float) (zs + dir * 0.042), dir > 0 ? 0f : 180f, 0f, 0.004f,
                    170, 0, 0xFFFFA020);
        }

        // ---- Boggies : deux par caisse ----
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) type.wheelRadius, 1.80f, 0.62f, true, false, false);
        // The bogie frame is built once and handed to `finish`; the loop adds four wheelsets, two
        // z offsets for each value of b.
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs);
        float[] wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1}) {
            for (float z : new float[]{-0.90f, 0.90f}) {
                kit.wheelset(ws, wf, b, bs.r(), z);
            }
        }
        return kit.finish(bFar, bNear);
    }

    /** Siege individuel, tourne de 180 degres si faceBack. */
    static void singleSeat(MeshBuilder mb, double cx, double floor, double cz, boolean faceBack) {
        // The three pushes must be matched by the three pops below, so the caller's transform is
        // restored. The unrotated seat faces +z, and its backrest is tilted 12 degrees at 0.44 up
        // and 0.26 back.
        mb.push().translate(cx, floor, cz);
        if (faceBack) mb.rotY(180);
        mb.cylY(0, 0.18, -0.05, 0.04, 0.36, 10, Atlas.METAL, Atlas.METAL);
        mb.push().translate(0, -0.04, 0);
        mb.extrudeX(CarModels.SEAT_PAN, -0.23, 0.23, Atlas.SEAT_BACK, Atlas.SEAT_BACK);
        mb.extrudeX(CarModels.SEAT_CUSHION, -0.215, 0.215, Atlas.TRAM_SEAT, Atlas.TRAM_SEAT);
        mb.push().translate(0, 0.44, -0.26).rotX(-12);
        mb.extrudeX(CarModels.SEAT_BACKPAD, -0.215, 0.215, Atlas.TRAM_SEAT, Atlas.TRAM_SEAT);
        mb.extrudeX(CarModels.SEAT_SHELL, -0.23, 0.23, Atlas.SEAT_BACK, Atlas.SEAT_BACK);
        mb.pop();
        mb.pop();
        mb.pop();
    }
}
