/*
 * Builds the 3D meshes for two rail vehicles: a power car with a wedge nose and a furnished cab,
 * and a trailer car with a seated saloon. Each builder makes a CarModel and a Kit, draws into the
 * Kit's body builders 0, 1 and 2 and glow builder 2, adds doors, lamps, live displays and
 * wheelsets, and ends with Kit.finish on separate bogie meshes. Cross-section profiles list points
 * from the side wall (x about 1.3–1.45) in to the centreline at x = 0, and CarModels helpers sweep
 * them along z. The nose function gives the z of the power car's front surface at any (x, y), and
 * shell, cab liner, decals, rods and chin fairing all read it so they line up.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.CarType;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder; the shared profiles and the livery are built once, when the class loads.
 */
public final class TgvModels {

    private TgvModels() {}

    // ─── locomotive ────────────────────────────────────────────────────────────
    static final CarModels.Profile POWER_SHELL = powerShell();

    /**
     * Point order runs from the bottom of the skirt, out to the flat wall, then over the roof to
     * the centreline, so the split index can mark where the wall ends and the roof begins.
     */
    private static CarModels.Profile powerShell() {
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{1.32, 1.10});                  // leading edge of side skirt
        pts.add(new double[]{1.42, 1.18});
        pts.add(new double[]{1.45, 1.35});
        // The 3.001 bound allows for floating-point drift, so the y = 3.00 point is still added
        // after ten 0.15 steps; the loop adds 11 wall points.
        for (double y = 1.50; y <= 3.001; y += 0.15) pts.add(new double[]{1.45, y});  // body sides
        pts.add(new double[]{1.44, 3.15});
        pts.add(new double[]{1.40, 3.33});
        // Gives 16 points up to (1.40, 3.33), so sideEnd is 15; every profile here splits at the
        // point whose y matches the side-texture top passed to its sweep (3.33 here, 3.05 for the
        // cab liner).
        int sideEnd = pts.size() - 1;
        double[][] roof = {{1.32, 3.48}, {1.20, 3.60}, {1.02, 3.70}, {0.78, 3.78}, {0.40, 3.84}, {0.0, 3.86}};
        for (double[] r : roof) pts.add(r);
        return new CarModels.Profile(pts.toArray(new double[0][]), sideEnd);
    }

    // cab interior liner profile
    static final CarModels.Profile CAB_LINER = new CarModels.Profile(new double[][]{
        {1.33, 1.40}, {1.37, 1.55}, {1.37, 2.40}, {1.37, 3.05}, {1.30, 3.30},
        {1.14, 3.50}, {0.82, 3.62}, {0.42, 3.68}, {0.0, 3.70}}, 3);

    /**
     * Flat rear end of the power car body. The shell, the end wall, the underside polygon and the
     * end connector boxes all use it as their rear z.
     */
    static final double BACK = -10.9;

    // smooth wedge nose: z of the nose surface at (x, y), starting at 4.6 at the roof and
    // reaching further forward lower down, less so toward the sides.
    static double nose(double x, double y) {
        // t is 0 at the roof (y = 3.86) and 1 at the skirt line (3.86 − 2.76 = 1.10); it is
        // clamped outside that band.
        double t = CarModels.clamp01((3.86 - y) / 2.76);
        // The 1.7 ease makes the nose sweep forward fastest just under the roof and flatten toward
        // the skirt; at t = 0.5 the reach is about 4.47 of the full 6.45.
        double e = 6.45 * (1.0 - Math.pow(1.0 - t, 1.7));
        double ax = Math.min(1.0, Math.abs(x) / 1.45);
        // Worked values: centre at the skirt (0, 1.10) gives 4.6 + 6.45 = 11.05; the outer edge
        // (1.45, 1.10) gives 4.6 + 6.45 × 0.70 ≈ 9.12; any point on the roof gives 4.6.
        return 4.6 + e * (1.0 - 0.30 * ax * ax);
    }

    /** Texture set of a power car. */
    record PowerLivery(float[] side, float[] front, float[] frontIn, float[] back, float[] skirt, float[] chin,
            float[] cabWall) {}

    /**
     * Default livery, built from Atlas texture regions; powerCar() uses it.
     */
    static final PowerLivery TGV = new PowerLivery(Atlas.TGV_SIDE, Atlas.TGV_FRONT, Atlas.TGV_FRONT_IN, Atlas.TGV_BACK,
        Atlas.TGV_SKIRT, Atlas.TGV_CHIN, Atlas.TGV_CAB_WALL);

    public static CarModel powerCar() {
        return powerCar(TGV);
    }

    /**
     * The Kit hands out several builders by index; near, far and in are used over and over below,
     * so a shape goes into whichever builder it is drawn into here.
     */
    public static CarModel powerCar(PowerLivery L) {
        CarModel model = new CarModel((float) CarType.TGV_POWER.bogieHalf, (float) CarType.TGV_POWER.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(model);
        MeshBuilder far = k.body(0);
        MeshBuilder near = k.body(1);
        MeshBuilder in = k.body(2);
        MeshBuilder glowIn = k.glow(2);

        // The front of the shell follows the nose surface and the rear is held flat at BACK; the
        // side texture spans y 1.10–3.33, the same band that POWER_SHELL's sideEnd closes.
        CarModels.shell2(far, POWER_SHELL, TgvModels::nose, (x, y) -> BACK, L.side(),
            1.10, 3.33, Atlas.ROOF, -11.1, 11.1, false, 2.4);
        // Covers the x 0–1.45, y 1.10–3.86 band, the same range nose() is tuned for, so the front
        // face meets the shell edge.
        CarModels.frontSurface(far, POWER_SHELL, TgvModels::nose, 1, L.front(), false, 0.00, 1.45, 1.10, 3.86, 18);
        CarModels.endWall(far, POWER_SHELL, BACK, -1, L.back());

        // The first loop walks the skirt bottom along the nose edge from x = −1.32 to +1.32, and
        // the second walks back along BACK from +1.32 to −1.32. Together the 22 vertices go once
        // round the floor outline. The front edge curves: z is 11.05 at the centre and about 9.45
        // at x = ±1.32.
        List<float[]> under = new ArrayList<>();
        List<float[]> uu = new ArrayList<>();
        for (int j = 0; j <= 10; j++) {                           // skirt bottom over the nose too
            double x = -1.32 + 2.64 * j / 10.0;
            under.add(MeshBuilder.p(x, 1.10, nose(x, 1.10)));
            uu.add(MeshBuilder.uv(Atlas.UNDER, j / 10.0, 0));
        }
        for (int j = 10; j >= 0; j--) {
            double x = -1.32 + 2.64 * j / 10.0;
            under.add(MeshBuilder.p(x, 1.10, BACK));
            uu.add(MeshBuilder.uv(Atlas.UNDER, j / 10.0, 1));
        }
        far.polygon(under, uu, 0, -1, 0);
        far.box(-1.33, 0.60, -4.95, 1.33, 1.105, 4.95, Atlas.UNDER, null,
            L.skirt(), L.skirt(), L.skirt(), L.skirt());               // bottom side sheet between the bogies
        // Math.min/max on side-scaled x keeps each box's corners ordered for both side = 1 and
        // side = −1; the same pattern recurs throughout.
        for (int side : new int[]{1, -1})                             // strip along the skirt bottom
            far.box(Math.min(side * 1.27, side * 1.335), 0.56, -4.9,
                Math.max(side * 1.27, side * 1.335), 0.60, 4.9, Atlas.DARKMETAL);

        // Frames are centred at z = ±7 and each spans 4.5 m, so they cover the bogies that
        // k.wheelset places further down.
        for (double zc : new double[]{-7.0, 7.0}) {               // bogie frames
            far.box(-1.30, 1.00, zc - 2.25, 1.30, 1.105, zc + 2.25, Atlas.UNDER, null,
                Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.DARKMETAL);
            for (int side : new int[]{1, -1}) {
                far.box(Math.min(side * 1.18, side * 1.32), 0.88, zc - 2.25, Math.max(side * 1.18, side * 1.32), 0.97, zc + 2.25,
                    Atlas.DARKMETAL);
            }
        }
        // Only at the rear (negative z) end; the front is closed by the nose and chin fairing.
        far.box(-1.30, 0.8, -10.85, 1.30, 1.105, -9.25, Atlas.DARKMETAL);         // coupler carrier
        // Three underside rods run nearly the full length; the two with x < 0 are black and the
        // one at x = 0.4 is dark metal.
        for (double x : new double[]{-0.9, -0.3, 0.4}) near.rod(x, 0.95, -9.2, x, 0.95, 9.1, 0.028,
            x < 0 ? Atlas.BLACK : Atlas.DARKMETAL);

        noseFairing(far, L);

        // The liner is pulled 0.10 behind the outer nose so the cab interior stays inside the
        // outer skin. It runs from the roof-level nose start at z = 4.6 back to 9.6.
        CarModels.shellHalfLength(in, CAB_LINER, (x, y) -> nose(x, y) - 0.10, 4.6, 9.6, L.cabWall(),
            1.40, 3.05, Atlas.CEILING);
        // The cab back wall sits at z = 4.6, the z where nose() meets the roof.
        CarModels.endWall(in, CAB_LINER, 4.6, 1, Atlas.CAB_BACK);
        CarModels.frontSurface(in, POWER_SHELL, TgvModels::nose, 1, L.frontIn(), true, 0.06, 1.45, 1.10, 3.86, 18);
        // The cab floor top at y = 1.40 matches the first CAB_LINER point and the seat pedestal
        // plates.
        in.box(-1.33, 1.35, 4.6, 1.33, 1.40, 10.2, null, Atlas.FLOOR_DARK,
            null, null, null, null);
        // console desk: side outline in z/y, extruded across the cab
        {
            // The points are (z, y) pairs: a vertical front, a raked top from (6.60, 2.17) to
            // (7.95, 2.40), then down to the floor at z = 8.10.
            List<double[]> desk = List.of(
                new double[]{6.45, 1.40}, new double[]{6.45, 2.08}, new double[]{6.60, 2.17},
                new double[]{7.95, 2.40}, new double[]{8.10, 2.38}, new double[]{8.10, 1.40});
            in.extrudeX(desk, -1, 1, Atlas.DESK, Atlas.DESK);
            // 3 screens laid on the desk rake, then the manipulators
            double slope = Math.toDegrees(Math.atan2(2.40 - 2.17, 7.95 - 6.60));
            // The rake angle is atan2(0.23, 1.35), about 9.7°. Each screen frame starts at the
            // rake's front lip and is tilted by that angle, so its local y is the rake normal.
            for (double cx : new double[]{-0.52, 0.0, 0.52}) {
                in.push().translate(cx, 2.17, 6.60).rotX(-slope);
                in.box(-0.23, 0, 0.08, 0.23, 0.025, 0.42, Atlas.BLACK);
                in.pop();
                // glowIn keeps its own transform stack, so the same translate and rotate are
                // repeated. The lit quad sits at local y 0.027, just above the black box top at
                // 0.025, so the two faces don't coincide.
                glowIn.push().translate(cx, 2.17, 6.60).rotX(-slope);
                glowIn.quad(
                    MeshBuilder.p(-0.20, 0.027, 0.11), MeshBuilder.p(0.20, 0.027, 0.11),
                    MeshBuilder.p(0.20, 0.027, 0.39), MeshBuilder.p(-0.20, 0.027, 0.39),
                    MeshBuilder.uv(Atlas.CAB_SCREEN, 0, 1), MeshBuilder.uv(Atlas.CAB_SCREEN, 1, 1),
                    MeshBuilder.uv(Atlas.CAB_SCREEN, 1, 0), MeshBuilder.uv(Atlas.CAB_SCREEN, 0, 0), 0, 1, 0);
                glowIn.pop();
            }
            // The display sits 0.25 along the rake and 0.032 off it along the normal (sin, cos),
            // (−sin, cos) in (y, z). That works out to about y 2.244 and z 6.841, just above the
            // middle screen's lit quad.
            double sr = Math.toRadians(slope);                        // a live display on the middle panel
            double along = 0.25;
            k.display(0.0f, (float) (2.17 + along * Math.sin(sr) + 0.032 * Math.cos(sr)),
                (float) (6.60 + along * Math.cos(sr) - 0.032 * Math.sin(sr)),
                180.0f, (float) (slope - 90.0), 0.0042f, 85f, 1, 0xFF7CFC6A);
            in.rod(-0.32, 2.12, 6.50, -0.32, 2.30, 6.44, 0.013, Atlas.METAL);   // driving manipulator
            in.cylX(-0.32, 2.31, 6.44, 0.032, 0.09, 8, Atlas.BLACK, Atlas.RED);
            in.rod(0.32, 2.12, 6.50, 0.32, 2.26, 6.44, 0.013, Atlas.METAL);     // regulation manipulator
            in.cylX(0.32, 2.27, 6.44, 0.030, 0.08, 8, Atlas.BLACK, Atlas.YELLOW);
        }
        // Each seat() call balances its own push/pop, so the cab builder's transform is unchanged
        // afterwards.
        seat(in, 0.0, 6.0);                       // driver, facing +Z
        seat(in, 0.78, 5.55);                     // co-driver, outboard — clear of the manipulators
        in.cylY(-1.15, 1.65, 4.85, 0.07, 0.50, 8, Atlas.RED, Atlas.BLACK);        // fire extinguisher on the wall
        // The ceiling lamp at y 3.58 sits just under the liner's centre ceiling (3.68–3.70) and
        // faces down.
        glowIn.quad(
            MeshBuilder.p(-0.30, 3.58, 4.75), MeshBuilder.p(0.30, 3.58, 4.75),
            MeshBuilder.p(0.30, 3.58, 5.15), MeshBuilder.p(-0.30, 3.58, 5.15),
            MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
            MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);

        for (int side : new int[]{1, -1}) CarModels.windowFrame(near, side, 1.37, 1.455, 5.0, 5.9, 2.50, 3.02);
        // Each side builds fresh lens builders and hands them to k.lamp, so four lamp meshes are
        // registered in total: two with true and two with false.
        for (int side : new int[]{1, -1}) {
            noseDecal(near, side, 0.40, 1.02, 1.50, 1.74, 0.006, Atlas.BLACK);              // mouth black
            MeshBuilder w = new MeshBuilder();                                       // headlight lenses
            noseDecal(w, side, 0.47, 0.76, 1.54, 1.70, 0.012, Atlas.LENS);
            k.lamp(w, 1, true);
            MeshBuilder r = new MeshBuilder();                                       // red marker lights
            noseDecal(r, side, 0.80, 0.97, 1.55, 1.69, 0.012, Atlas.LENS);
            k.lamp(r, 1, false);
        }
        // two slanted thin rods laid on the nose surface
        for (double x0 : new double[]{-0.45, 0.35}) {
            double y0 = 2.58, y1 = 3.00, x1 = x0 + 0.28;
            near.rod(x0, y0, nose(x0, y0) + 0.025, x1, y1, nose(x1, y1) + 0.025, 0.012, Atlas.BLACK);
        }
        for (int side : new int[]{1, -1}) {                                  // ventilation grille panels
            double xo = side * 1.45, xg = side * 1.48;                       // seam at the hull face; louvers just proud of it
            for (double[] g : new double[][]{{-9.6, -6.4}, {-6.0, -2.8}, {-2.4, 0.8}}) {
                near.box(Math.min(xo, xg), 2.35, g[0], Math.max(xo, xg), 3.12, g[1], Atlas.GRILLE);
                // The sill strip under each grille is 0.004 wider on each side and 0.03 longer at
                // each end than the grille.
                near.box(Math.min(xo, xg) - 0.004, 2.32, g[0] - 0.03, Math.max(xo, xg) + 0.004, 2.35, g[1] + 0.03,
                    Atlas.DARKMETAL);
            }
            // The rails stand at |x| = 1.50, just outside the 1.45 hull face, and sit behind the
            // cab where the nose begins at z = 4.6.
            for (double zr : new double[]{3.55, 4.35})                    // vertical handrails at the cab sides
                near.rod(side * 1.50, 1.45, zr, side * 1.50, 2.85, zr, 0.018, Atlas.METAL);
        }
        // Both pantographs sit on the rear half of the roof. The last argument follows the roof
        // height there, 3.84 and then 3.86.
        CarModels.pantograph(far, near, -7.6, -1, 3.84);
        CarModels.pantograph(far, near, -3.9, -1, 3.86);
        far.box(-0.7, 3.84, -1.5, 0.7, 4.06, 2.6, Atlas.DARKMETAL, Atlas.GRILLE,
            Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
        // The roof rod at y 4.12 spans −9.3 to −2.2, covering the three insulators placed below
        // it.
        near.rod(0, 4.12, -9.3, 0, 4.12, -2.2, 0.025, Atlas.METAL);
        for (double z : new double[]{-9.0, -5.8, -2.4}) CarModels.insulator(near, 0, 3.85, z, 0.27);
        near.box(-0.5, 3.86, 3.0, 0.5, 3.90, 4.2, Atlas.ROOF);

        // These rubber boxes stand behind BACK, from −11.07 to −10.9, and form the rear connection
        // face.
        far.box(-1.05, 1.20, -11.07, 1.05, 3.35, BACK, Atlas.RUBBER);        // end connector face
        far.box(-1.20, 3.35, -11.07, 1.20, 3.50, BACK, Atlas.RUBBER);
        // bogies with their wheelsets at ±1.5
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) CarType.TGV_POWER.wheelRadius, 3.0f, 0.95f, true, false, false);
        MeshBuilder bFar = new MeshBuilder();
        MeshBuilder bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs);
        float[] wf = CarModels.wheelsetFar(bs);
        // Two bogies (b = ±1) each get axles at ±1.5, so the spacing matches the 3.0 passed to the
        // BogieSpec; this registers four wheelsets.
        for (int b : new int[]{1, -1})
            for (float z : new float[]{-1.5f, 1.5f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }

    /** Nose decal: a coarse 6×2 grid of quads whose vertices sit on the nose surface, lifted by
     *  {@code lift}, so the plate follows the curvature. */
    static void noseDecal(MeshBuilder mb, int side, double x0, double x1, double y0, double y1, double lift, float[] tex) {
        // The decal is 12 quads; a coarse grid is enough because each corner is re-projected with
        // nose().
        int nx = 6, ny = 2;
        for (int i = 0; i < nx; i++) for (int j = 0; j < ny; j++) {
            double[][] c = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
            float[][] P = new float[4][], T = new float[4][];
            for (int q = 0; q < 4; q++) {
                // fx and fy run 0–1 across the grid; side = −1 mirrors x to the left of the nose.
                double fx = c[q][0] / nx, fy = c[q][1] / ny;
                // the band slants down by 0.07 toward its outer end
                double x = side * (x0 + (x1 - x0) * fx), y = y0 + (y1 - y0) * fy - 0.07 * fx;
                // For the mouth band, the outer corners (fx = 1) sit at |x| = 1.02 and y from 1.43
                // to 1.67, because of the 0.07 slant.
                P[q] = MeshBuilder.p(x, y, nose(x, y) + lift);
                // v is flipped (1 − fy) so the texture's top row lands at y1.
                T[q] = MeshBuilder.uv(tex, fx, 1 - fy);
            }
            mb.quad(P[0], P[1], P[2], P[3], T[0], T[1], T[2], T[3], 0, 0.30f, 1);
        }
    }

    /** Chin fairing under the nose: a (cols×rows) surface grid running from the skirt line down to y=0.42,
     *  closed by side cheeks, an underside and a dark rear face. */
    static void noseFairing(MeshBuilder mb, PowerLivery L) {
        // The grid has 15 columns of vertices and 5 rows; consecutive rows and columns are
        // stitched into 4 × 14 quads.
        int cols = 14;
        double[] ys = {1.10, 0.92, 0.74, 0.56, 0.42};          // top → bottom; last row is the bottom rim
        double zBack = 9.25;                                   // rear face of the fairing
        double[][][] P = new double[ys.length][cols + 1][];
        for (int r = 0; r < ys.length; r++) {
            double t = (1.10 - ys[r]) / (1.10 - 0.42);         // 0 at top rim → 1 at bottom rim
            for (int c = 0; c <= cols; c++) {
                double f = -1.0 + 2.0 * c / cols;              // -1 left edge, 0 centre, +1 right edge
                double xTop = 1.32 * f;
                double x = xTop * (1.0 - 0.10 * t);
                // The fairing starts on the nose skirt edge and recedes with depth, more at the
                // edges. At the bottom centre z = 11.05 − 0.22 = 10.83. At the bottom edge z ≈
                // 9.45 − 0.44 = 9.01.
                double z = nose(xTop, 1.10) - 0.12 * t - 0.10 * t * t - 0.22 * t * f * f;   // recedes with depth, more toward the edges
                // The clamp keeps every vertex at least 0.05 in front of the rear face; the
                // bottom-edge value of 9.01 is raised to 9.30.
                P[r][c] = new double[]{x, ys[r], Math.max(zBack + 0.05, z)};
            }
        }
        float[] tex = L.chin();
        for (int r = 0; r < ys.length - 1; r++) {             // front surface
            for (int c = 0; c < cols; c++) {
                double[][] q = {P[r][c], P[r][c + 1], P[r + 1][c + 1], P[r + 1][c]};
                float[][] pts = new float[4][], uvs = new float[4][];
                for (int k = 0; k < 4; k++) {
                    pts[k] = MeshBuilder.p(q[k][0], q[k][1], q[k][2]);
                    // u maps x −1.32..1.32 to 0..1 and v maps y 1.10..0.42 to 0..1. Because the
                    // bottom rim is 10% narrower, its u spans only about 0.05–0.95.
                    uvs[k] = MeshBuilder.uv(tex, (q[k][0] + 1.32) / 2.64, (1.10 - q[k][1]) / 0.68);
                }
                mb.quad(pts[0], pts[1], pts[2], pts[3], uvs[0], uvs[1], uvs[2], uvs[3], 0, -0.2f, 1);
            }
        }
        // Cheeks fill from the surface back to zBack at the two outer columns; hx makes the normal
        // point outward on each side.
        for (int c : new int[]{0, cols}) {                     // side cheeks, full depth
            float hx = (c == 0) ? -1 : 1;
            for (int r = 0; r < ys.length - 1; r++) {
                double[] a = P[r][c], b = P[r + 1][c];
                mb.quad(MeshBuilder.p(a[0], a[1], zBack), MeshBuilder.p(a[0], a[1], a[2]),
                    MeshBuilder.p(b[0], b[1], b[2]), MeshBuilder.p(b[0], b[1], zBack),
                    MeshBuilder.uv(L.skirt(), 0, 0), MeshBuilder.uv(L.skirt(), 1, 0),
                    MeshBuilder.uv(L.skirt(), 1, 1), MeshBuilder.uv(L.skirt(), 0, 1), hx, 0, 0);
            }
        }
        List<float[]> bottom = new ArrayList<>();              // underside, closing the rear
        List<float[]> buv = new ArrayList<>();
        int last = ys.length - 1;
        // The bottom rim is walked left to right, then closed through the right and left back
        // corners. Those corners reuse the rim's narrowed x (±1.188) so the underside outline is
        // not twisted.
        for (int c = 0; c <= cols; c++) {
            double[] a = P[last][c];
            bottom.add(MeshBuilder.p(a[0], a[1], a[2]));
            buv.add(MeshBuilder.uv(Atlas.UNDER, (double) c / cols, 0));
        }
        bottom.add(MeshBuilder.p(P[last][cols][0], 0.42, zBack));
        buv.add(MeshBuilder.uv(Atlas.UNDER, 1, 1));
        bottom.add(MeshBuilder.p(P[last][0][0], 0.42, zBack));
        buv.add(MeshBuilder.uv(Atlas.UNDER, 0, 1));
        mb.polygon(bottom, buv, 0, -1, 0);
        // The rear face spans the full top width, 1.30, so it covers the cheeks, which lean in to
        // 1.188 at the bottom.
        mb.box(-1.30, 0.42, zBack - 0.02, 1.30, 1.10, zBack, Atlas.DARKMETAL); // dark rear face
    }

    /**
     * Draws a pedestal and a floor plate in cab coordinates, then pushes a frame at the seat
     * origin. A nested frame tilts the backrest and headrest back by 12°, and its pop returns to
     * the seat frame for the armrests. The final pop restores the caller's transform.
     */
    private static void seat(MeshBuilder in, double cx, double cz) {
        in.cylY(cx, 1.62, cz, 0.040, 0.44, 8, Atlas.METAL, Atlas.METAL);
        in.box(cx - 0.26, 1.40, cz - 0.20, cx + 0.26, 1.44, cz + 0.20, Atlas.DARKMETAL);
        in.push().translate(cx, 1.40, cz);
        in.box(-0.25, 0.43, -0.22, 0.25, 0.54, 0.24, Atlas.LEATHER);             // seat base
        in.push().translate(0, 0.50, -0.22).rotX(-12f);
        in.box(-0.24, 0, -0.10, 0.24, 0.70, 0.0, Atlas.LEATHER);
        in.box(-0.16, 0.64, -0.11, 0.16, 0.84, 0.0, Atlas.LEATHER);              // headrest
        in.pop();
        in.box(-0.29, 0.54, -0.18, -0.25, 0.74, 0.14, Atlas.BLACK);              // armrests
        in.box(0.25, 0.54, -0.18, 0.29, 0.74, 0.14, Atlas.BLACK);
        in.pop();
    }

    // ─── TGV trailer car ───────────────────────────────────────────────────────

    static final CarModels.Profile CAR_SHELL = new CarModels.Profile(new double[][]{
        {1.30, 0.98}, {1.40, 1.06}, {1.45, 1.20}, {1.45, 2.00}, {1.45, 2.55}, {1.45, 3.00},
        {1.44, 3.15}, {1.40, 3.33}, {1.32, 3.48}, {1.20, 3.60}, {1.02, 3.70}, {0.78, 3.78},
        {0.40, 3.84}, {0.0, 3.86}}, 7);
    static final double ROOF_UP = 0.30;
    static final CarModels.Profile CAR_LINER = new CarModels.Profile(new double[][]{
        {1.32, 1.15}, {1.35, 1.22}, {1.35, 2.00}, {1.35, 2.55}, {1.33, 2.85}, {1.28, 3.00},
        {1.10, 3.12}, {0.80, 3.19}, {0.40, 3.23}, {0.0, 3.24}}, 5);
    /**
     * Eight window-module centres, 2.0 apart from −8 to 6. With WIN_HALF each window is 1.44 long,
     * and the same centres drive the frames, seats, tables, wall panels and reading lights.
     */
    static final double[] WIN = {-8.0, -6.0, -4.0, -2.0, 0.0, 2.0, 4.0, 6.0};
    static final double WIN_HALF = 0.72, WIN_Y0 = 1.92, WIN_Y1 = 2.70;
    /**
     * The door band z 7.55–8.45 lies between the partition at 7.1 and the car end at 9.1, so the
     * doors open into the vestibule.
     */
    static final double DOOR_Z0 = 7.55, DOOR_Z1 = 8.45, DOOR_Y0 = 1.18, DOOR_Y1 = 3.00;
    /**
     * END is the body's half-length. FLOOR matches the lowest CAR_LINER y and the carpet top.
     */
    static final double END = 9.1, FLOOR = 1.15, PARTITION = 7.1;

    public static CarModel trailer() {
        CarModel model = new CarModel((float) CarType.TGV_TRAILER.bogieHalf, (float) CarType.TGV_TRAILER.wheelRadius);
        CarModel.Kit k = new CarModel.Kit(model);
        MeshBuilder far = k.body(0);
        MeshBuilder near = k.body(1);
        MeshBuilder in = k.body(2);
        MeshBuilder glowIn = k.glow(2);

        // outer shell
        CarModels.shell(far, CAR_SHELL, (x, y) -> END, Atlas.TGV_CAR_SIDE, 0.98, 3.33, Atlas.ROOF, -END, END, false, 2.2);

        // The end sign flips the facing so each outer end wall points away from the car.
        for (int end : new int[]{1, -1})
            CarModels.endWall(far, CAR_SHELL, end * END, end, Atlas.TGV_CAR_END);
        far.box(-1.30, 0.97, -END, 1.30, 0.98, END, Atlas.UNDER, null, null, null, null, null);
        // The bellows are clipped to half the car length, so they never reach past the car's
        // nominal end.
        double half = CarType.TGV_TRAILER.length / 2.0;
        for (int end : new int[]{1, -1}) {                 // inter-car bellows: stepped accordions reaching the adjacent body
            // Five 0.05-long folds step out from END. Widths alternate 1.00/0.96 and tops
            // alternate 3.66/3.62 to give the accordion profile. For end = 1 they run 9.10–9.35
            // unless half is shorter.
            for (int f = 0; f < 5; f++) {
                double w = (f % 2 == 0) ? 1.00 : 0.96;
                double z0 = end * (END + f * 0.05), z1 = end * Math.min(half, END + (f + 1) * 0.05);
                far.box(-w, 1.10, Math.min(z0, z1), w, 3.62 + (f % 2 == 0 ? 0.04 : 0), Math.max(z0, z1), Atlas.RUBBER);
            }
            far.box(-1.32, 0.86, Math.min(end * 7.5, end * END), 1.32, 0.98, Math.max(end * 7.5, end * END), Atlas.DARKMETAL);  // car-to-car cheeks
        }

        for (int side : new int[]{1, -1}) {               // one sliding door per side
            // Each door gets its own builder handed to k.door, so it stays apart from the static
            // near mesh.
            MeshBuilder d = new MeshBuilder();
            double x0 = side * 1.445, x1 = side * 1.48;
            // The last two face textures swap with side, so the door texture pair is mirrored
            // between the left and right doors.
            d.box(Math.min(x0, x1), DOOR_Y0, DOOR_Z0, Math.max(x0, x1), DOOR_Y1, DOOR_Z1,
                Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.BLACK, Atlas.BLACK,
                side > 0 ? Atlas.DOOR_IN : Atlas.TGV_DOOR_OUT,
                side > 0 ? Atlas.TGV_DOOR_OUT : Atlas.DOOR_IN);
            k.door(d, -0.92f, side * 0.05f);
            near.box(Math.min(side * 1.30, side * 1.50), 0.90, DOOR_Z0,
                Math.max(side * 1.30, side * 1.50), 0.95, DOOR_Z1, Atlas.STEP);
            // outside screen beside the door
            near.box(Math.min(side * 1.45, side * 1.465), 2.48, 6.55, Math.max(side * 1.45, side * 1.465), 2.70, 7.35, Atlas.SCREEN);
            // The display stands at |x| = 1.467, just outside the screen box at 1.465, and is
            // turned ±90° to face outward on its own side.
            k.display(side * 1.467f, 2.59f, 6.95f, side > 0 ? 90f : -90f, 0, 0.0045f, 160, 2, 0xFFFFA020);
        }
        for (int side : new int[]{1, -1})
            for (double zc : WIN) CarModels.windowFrame(near, side, 1.35, 1.452, zc - WIN_HALF, zc + WIN_HALF, WIN_Y0, WIN_Y1);
        far.box(-0.72, 3.78, -6.6, 0.72, 3.98, -4.0, Atlas.DARKMETAL, Atlas.GRILLE,
            Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
        // The two discs at y 3.985 sit just above the roof box top at 3.98.
        near.cylY(0, 3.985, -5.9, 0.26, 0.01, 14, Atlas.BLACK, Atlas.GRILLE);
        near.cylY(0, 3.985, -4.7, 0.26, 0.01, 14, Atlas.BLACK, Atlas.GRILLE);
        near.rod(0.4, 3.80, 3.0, 0.4, 4.00, 3.0, 0.010, Atlas.BLACK);
        far.box(-1.15, 0.55, -6.0, 1.15, 0.97, -1.5, Atlas.DARKMETAL);            // underfloor equipment boxes
        far.box(-1.05, 0.58, 0.5, 1.05, 0.97, 5.6, Atlas.DARKMETAL);

        near.cylZ(0.85, 0.72, -0.5, 0.18, 1.6, 12, Atlas.METAL, Atlas.METAL);   // underfloor cylinder and its brackets
        for (double z : new double[]{-1.0, 0.0}) {
            near.box(0.65, 0.84, z - 0.04, 1.05, 1.06, z + 0.04, Atlas.DARKMETAL);
        }

        // The interior ends at ±9.07, just inside END. The two end walls below face inward (−end).
        CarModels.shell(in, CAR_LINER, (x, y) -> 9.07, Atlas.TGV_CAR_WALL, 1.15, 3.00, Atlas.CEILING, -END, END, true, 2.2);
        for (int end : new int[]{1, -1})
            CarModels.endWall(in, CAR_LINER, end * 9.07, -end, Atlas.COACH_END_IN);
        // The loop lays ten carpet boxes from z = −9.1. The last one starts at 8.9, and Math.min
        // trims it to END, so it is 0.2 long. The 9.09 bound stops the loop before a start at
        // 10.9.
        for (double z = -END; z < 9.09; z += 2.0)
            in.box(-1.33, 1.14, z, 1.33, FLOOR, Math.min(END, z + 2.0), null, Atlas.CARPET, null, null, null, null);

        // luminous ceiling bands along the aisle, split at the partition
        for (int side : new int[]{1, -1}) {
            double x0 = side * 0.42, x1 = side * 0.58;
            // The saloon band runs from −8.9 to 6.9 and the vestibule band from 7.3 to 8.9, which
            // leaves a gap around the partition at 7.1; only the saloon band gets the metal trim.
            glowIn.quad(MeshBuilder.p(x0, 3.20, -8.9), MeshBuilder.p(x1, 3.20, -8.9),
                MeshBuilder.p(x1, 3.20, 6.9), MeshBuilder.p(x0, 3.20, 6.9),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
            in.box(Math.min(x0, x1) - 0.02, 3.205, -8.92, Math.max(x0, x1) + 0.02, 3.22, 6.92, Atlas.METAL);
            glowIn.quad(MeshBuilder.p(x0, 3.20, 7.3), MeshBuilder.p(x1, 3.20, 7.3),
                MeshBuilder.p(x1, 3.20, 8.9), MeshBuilder.p(x0, 3.20, 8.9),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
        }
        for (double zc : WIN) {                   // two double seats + table per window module
            for (int side : new int[]{1, -1}) {
                double cx = side * 0.785;
                // The two seats sit 0.55 either side of the module centre with opposite flags and
                // facing signs, so they face each other across the table at zc.
                CarModels.doubleSeat(in, cx, FLOOR, zc - 0.55, false, -side, Atlas.TGV_SEAT);
                CarModels.doubleSeat(in, cx, FLOOR, zc + 0.55, true, side, Atlas.TGV_SEAT);
                in.box(Math.min(side * 0.62, side * 1.33), 1.86, zc - 0.24,
                    Math.max(side * 0.62, side * 1.33), 1.89, zc + 0.24, Atlas.TABLE);     // table top
                in.box(Math.min(side * 1.25, side * 1.34), 1.7, zc - 0.05,
                    Math.max(side * 1.25, side * 1.34), 1.86, zc + 0.05, Atlas.METAL);
                // The wall panel fills from just under the table top up to the window sill
                // (WIN_Y0), 0.05 past each end of the window.
                in.box(Math.min(side * 1.24, side * 1.35), 1.8699999999999999, zc - WIN_HALF - 0.05,
                    Math.max(side * 1.24, side * 1.35), WIN_Y0, zc + WIN_HALF + 0.05, Atlas.WALL_PANEL);
                glowIn.push().translate(side * 1.00, 2.88, zc);
                glowIn.quad(MeshBuilder.p(-0.05, 0, -0.08), MeshBuilder.p(0.05, 0, -0.08),
                    MeshBuilder.p(0.05, 0, 0.08), MeshBuilder.p(-0.05, 0, 0.08),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 1), MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 1),
                    MeshBuilder.uv(Atlas.LIGHT_CEIL, 1, 0), MeshBuilder.uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
                glowIn.pop();
            }
        }
        for (int side : new int[]{1, -1}) {           // continuous luggage racks over both sides
            double x0 = side * 0.98, x1 = side * 1.30;
            // The racks stop at 6.9, short of the partition at 7.1.
            in.box(Math.min(x0, x1), 2.80, -9.0, Math.max(x0, x1), 2.82, 6.9, Atlas.RACK);
            in.rod(x0, 2.84, -9.0, x0, 2.84, 6.9, 0.015, Atlas.METAL);
        }
        // partition wall with a doorway; the closed door leaf sits inside the opening
        double t = 0.04;
        // Two slabs and a lintel leave an opening 0.96 wide and 2.32 high, centred in the wall.
        in.box(-1.35, FLOOR, PARTITION, -0.48, 3.10, PARTITION + t, Atlas.WALL_PANEL);   // left slab
        in.box(0.48, FLOOR, PARTITION, 1.35, 3.10, PARTITION + t, Atlas.WALL_PANEL);     // right slab
        in.box(-0.48, 2.32, PARTITION, 0.48, 3.10, PARTITION + t, Atlas.WALL_PANEL);     // lintel
        // The leaf is inset 0.005 front and back and 0.02 each side, so none of its faces coincide
        // with the wall slabs.
        in.box(-0.46, FLOOR, 7.1049999999999995, 0.46, 2.32, PARTITION + t - 0.005,
            Atlas.PARTITION_DOOR);                                                       // closed door leaf
        in.box(-0.42, 2.45, 7.05, 0.42, 2.68, PARTITION, Atlas.SCREEN);                  // info screen above the doorway
        // The display sits at 7.048, just in front of the screen's 7.05 face, and yaw 180 turns it
        // toward the saloon (−z).
        k.display(0, 2.565f, 7.048f, 180, 0, 0.0045f, 170, 0, 0xFFFFA020);
        // info screen on the far end wall
        in.box(-0.42, 2.45, -9.07, 0.42, 2.68, -9.02, Atlas.SCREEN);
        // The display is just in front of the end-wall screen face at −9.02 and faces +z into the
        // saloon.
        k.display(0, 2.565f, -9.018f, 0, 0, 0.0045f, 170, 0, 0xFFFFA020);
        for (int side : new int[]{1, -1}) {            // grab poles and handrails in the vestibule
            // The poles are centred at z 8.0, mid-way along the door band, and the rails span
            // 7.5–8.5.
            in.cylY(side * 0.62, 2.08, 8.0, 0.022, 1.86, 8, Atlas.YELLOW, Atlas.YELLOW);
            in.rod(side * 1.33, 2.30, 7.5, side * 1.33, 2.30, 8.5, 0.018, Atlas.YELLOW);
        }
        in.box(-1.35, FLOOR, 8.55, -0.62, 3.10, 9.07, Atlas.WALL_PANEL);

        // This spec differs from the power car's only in the 0.86 value and the flags. The
        // wheelset loop below still places axles at ±1.5.
        CarModels.BogieSpec bs = new CarModels.BogieSpec((float) CarType.TGV_TRAILER.wheelRadius, 3.0f, 0.86f,
            false, true, false);
        MeshBuilder bFar = new MeshBuilder();
        MeshBuilder bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs);
        float[] wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1})
            for (float z : new float[]{-1.5f, 1.5f}) k.wheelset(ws, wf, b, bs.r(), z);
        return k.finish(bFar, bNear);
    }

}
