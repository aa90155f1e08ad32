package fr.beltavan.rail.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracked asphalt paver model. The body is loaded from the "paver" .paxm,
 * with a procedural fallback if loading fails. The screed and its auger are
 * built separately per width and cached.
 */
public final class PaverModel {

    /** body = near mesh, glow = emissive lights, beacon = warning lamp;
     *  bodyFar = far mesh, set after construction. */
    public final float[] body, glow, beacon;
    public float[] bodyFar;

    private static PaverModel instance;

    private PaverModel(float[] b, float[] g, float[] be) {
        body = b; glow = g; beacon = be;
    }

    public static PaverModel get() {
        if (instance == null) instance = build();
        return instance;
    }

    /** Drops the cached model so the next get() rebuilds it. */
    public static void reset() { instance = null; }

    /** Pivot of the auger axle (height and depth). */
    public static final float AUGER_Y = 0.30f, AUGER_Z = -1.97f;

    /** Screed board mesh for one width, with its auger as a separate mesh. */
    public record Screed(float[] mesh, float[] auger) {}
    private final Map<Integer, Screed> screeds = new HashMap<>();

    /** Screed for a width in metres, clamped to 2.5..16 and cached per
     *  decimetre. */
    public Screed screed(double width) {
        int key = (int) Math.round(Math.max(2.5, Math.min(16.0, width)) * 10.0);
        return screeds.computeIfAbsent(key, k -> buildScreed(k / 10.0));
    }

    private static final float[] Y = Atlas.WORK_YELLOW;
    private static final float[] K = Atlas.BLACK;
    private static final float[] DM = Atlas.DARKMETAL;
    private static final float[] M = Atlas.METAL;
    private static final float[] RB = Atlas.RUBBER;

    private static List<double[]> pts(double... zy) {
        List<double[]> l = new ArrayList<>();
        for (int i = 0; i < zy.length; i += 2) l.add(new double[]{zy[i], zy[i + 1]});
        return l;
    }

    private static List<double[]> stadium(double z0, double z1, double yc, double r, int seg) {
        List<double[]> l = new ArrayList<>();
        for (int i = 0; i <= seg; i++) {
            double a = -Math.PI / 2 + Math.PI * i / seg;
            l.add(new double[]{z1 + Math.cos(a) * r, yc + Math.sin(a) * r});
        }
        for (int i = 0; i <= seg; i++) {
            double a = Math.PI / 2 + Math.PI * i / seg;
            l.add(new double[]{z0 + Math.cos(a) * r, yc + Math.sin(a) * r});
        }
        return l;
    }

    private static void rail(MeshBuilder b, double x0, double y0, double z0, double x1, double y1, double z1) {
        b.rod(x0, y0, z0, x1, y1, z1, 0.022, Y);
    }
    private static void ram(MeshBuilder b, double ax, double ay, double az,
                            double bx, double by, double bz, double r) {
        double mx = ax + (bx - ax) * 0.58, my = ay + (by - ay) * 0.58, mz = az + (bz - az) * 0.58;
        b.cylinder(MeshBuilder.p(ax, ay, az), MeshBuilder.p(mx, my, mz), r, 8, K, DM); // barrel
        b.cylinder(MeshBuilder.p(mx, my, mz), MeshBuilder.p(bx, by, bz), r * 0.55, 6, Atlas.PAVER_CHROME, M); // chrome rod
    }

    /** Loads the .paxm: silhouette parts are skipped, lamp 2 parts form the
     *  beacon, glow parts the glow mesh, far-only parts only the far mesh,
     *  and LOD 0 parts go into both the near and far meshes. Any runtime
     *  failure falls back to the procedural model. */
    private static PaverModel build() {
        try {
            CarModel m = PaxmLoader.load("paver", 0, 0);
            java.util.List<float[]> near = new java.util.ArrayList<>(), far = new java.util.ArrayList<>(),
                    gl = new java.util.ArrayList<>(), bc = new java.util.ArrayList<>();
            for (CarModel.Part p : m.parts) {
                if (p.silhouette) { continue; }
                if (p.lamp == 2) { bc.add(p.mesh); continue; }
                if (p.glow) { gl.add(p.mesh); continue; }
                if (p.farOnly) { far.add(p.mesh); continue; }
                if (p.lod == 0) { near.add(p.mesh); far.add(p.mesh); continue; }
                near.add(p.mesh);
            }
            PaverModel pm = new PaverModel(concat(near), concat(gl), concat(bc));
            pm.bodyFar = concat(far);
            return pm;
        } catch (RuntimeException ex) {
            return buildLegacy();
        }
    }

    private static float[] concat(java.util.List<float[]> l) {
        int n = 0;
        for (float[] a : l) n += a.length;
        float[] out = new float[n];
        int k = 0;
        for (float[] a : l) { System.arraycopy(a, 0, out, k, a.length); k += a.length; }
        return out;
    }

    private static PaverModel buildLegacy() {
        MeshBuilder b = new MeshBuilder(), gl = new MeshBuilder();
        tracks(b);
        chassis(b, gl);
        cab(b, gl);
        hopper(b, gl);
        towArms(b);
        MeshBuilder bc = new MeshBuilder();
        // Warning lamp on the cab roof
        bc.cylY(0, 3.36, 0.4, 0.10, 0.16, 12, Atlas.BEACON, Atlas.BEACON);
        bc.cylY(0, 3.46, 0.4, 0.06, 0.04, 10, Atlas.BEACON, Atlas.BEACON);
        return new PaverModel(b.build(), gl.build(), bc.build());
    }

    /** Crawler tracks, per side: track loop, side plate, toothed wheel at
     *  one end, plain wheel at the other, rollers, bolts and the fender on
     *  top. */
    private static void tracks(MeshBuilder b) {
        for (final int s : new int[]{-1, 1}) {
            double xi = s * 0.80, xo = s * 1.22;
            double xl = Math.min(xi, xo), xh = Math.max(xi, xo), xc = (xi + xo) / 2, w = xh - xl;
            double y = 0.35, rs = 0.35, s2 = 1.22;
            b.extrudeX(stadium(-s2, s2, y, rs, 10), xl, xh, RB, Atlas.PAVER_TRACK);
            // side plate
            double xf = xo + s * 0.012;
            b.extrudeX(stadium(-1.10, 1.10, y, 0.22, 8), Math.min(xo, xf), Math.max(xo, xf), DM, DM);
            // Toothed wheel: 10 teeth around the hub
            b.cylX(xc + s * 0.02, y, -s2, 0.29, w + 0.05, 14, DM, Atlas.SILVER);
            int nt = 10;
            for (int k = 0; k < nt; k++) {
                double a = 2 * Math.PI * k / nt;
                b.push().translate(xc, y, -s2).rotX(Math.toDegrees(a));
                b.box(-w / 2 - 0.02, 0.27, -0.035, w / 2 + 0.02, 0.33, 0.035, DM);
                b.pop();
            }
            // Plain wheel at the other end
            b.cylX(xc + s * 0.02, y, s2, 0.25, w + 0.05, 14, DM, Atlas.SILVER);
            // Rollers on the side plate and between the track runs
            for (double z = -0.75; z <= 0.76; z += 0.375) {
                b.cylX(xf + s * 0.02, 0.16, z, 0.07, 0.04, 8, M, Atlas.SILVER);
            }
            for (double z : new double[]{-0.45, 0.45}) {
                b.cylX(xc, 0.62, z, 0.07, w * 0.7, 8, DM, M);
            }
            // Chrome rod along the side plate
            b.cylinder(MeshBuilder.p(xf + s * 0.03, 0.36, s2 - 0.67), MeshBuilder.p(xf + s * 0.03, 0.36, s2 - 0.22),
                    0.045, 8, Atlas.PAVER_CHROME, K);
            // Bolt row on the side plate
            for (double z = -0.9; z <= 0.91; z += 0.30) {
                b.cylX(xf + s * 0.01, 0.48, z, 0.025, 0.02, 6, Atlas.SILVER, Atlas.SILVER);
            }
            // Fender over the track, with a black underside strip
            b.box(xl - 0.03, 0.72, -1.62, xh + 0.03, 0.78, 1.62,
                    K, Y, Y, Y, Y, Y);
            b.box(xl - 0.03, 0.69, -1.62, xh + 0.03, 0.72, 1.62, K);
        }
    }

    /** Chassis: steel frame, bumper, engine housing with its fittings, rear
     *  lights. */
    private static void chassis(MeshBuilder b, MeshBuilder gl) {
        // Steel frame between the tracks
        b.box(-0.80, 0.30, -1.90, 0.80, 0.78, 1.65, DM);
        // yellow lower body
        b.extrudeX(pts(-2.05, 0.78, 1.55, 0.78, 1.55, 1.30, -1.92, 1.30, -2.05, 1.18),
                -1.25, 1.25, Y, Y);
        // Side logo panels and black trim strips
        for (int s : new int[]{-1, 1}) {
            double x = s * 1.256, xx = s * 1.250;
            b.box(Math.min(x, xx), 0.86, -1.70, Math.max(x, xx), 1.22, 0.20, Atlas.PAVER_LOGO);
            b.box(Math.min(x, xx), 0.79, -2.00, Math.max(x, xx), 0.83, 1.50, K);
        }
        // Engine housing + panel seams and chrome handles
        b.extrudeX(pts(-2.0,1.30, -0.38,1.30, -0.38,1.88, -0.42,1.95, -0.50,1.99,
                -0.58,2.00, -1.80,2.00, -1.89,1.99, -1.96,1.95, -2.0,1.88),
                -1.08, 1.08, Y, Y);
        for (int s : new int[]{-1, 1}) {
            double x = s * 1.0815, xx = s * 1.080;
            for (double z : new double[]{-1.92, -1.24, -0.46}) {
                b.box(Math.min(x,xx), 1.33, z - 0.006, Math.max(x,xx), 1.95, z + 0.006, K);
            }
            b.box(Math.min(x,xx), 1.940, -1.92, Math.max(x,xx), 1.952, -0.46, K);
            for (double z : new double[]{-1.32, -0.54}) {
                b.box(Math.min(xx, s*1.10), 1.550, z - 0.070, Math.max(xx, s*1.10), 1.580, z + 0.070, Atlas.PAVER_CHROME);
            }
        }
        // Side louvres + top grille
        for (int s : new int[]{-1, 1}) {
            double x = s * 1.0860, xx = s * 1.080;
            b.box(Math.min(x, xx), 1.40, -1.80, Math.max(x, xx), 1.88, -0.70, Atlas.PAVER_LOUVRE);
        }
        b.box(-0.82, 2.000, -1.76, 0.82, 2.025, -0.62, Atlas.GRILLE);
        b.box(-0.86, 1.995, -1.80, 0.86, 2.010, -0.58, DM);
        // Exhaust stack, chrome collar, rain cap
        b.cylY(-0.72, 2.40, -1.58, 0.065, 0.80, 10, Atlas.EXHAUST, Atlas.EXHAUST);
        b.cylY(-0.72, 2.12, -1.58, 0.085, 0.22, 10, Atlas.PAVER_CHROME, Atlas.PAVER_CHROME);
        b.push().translate(-0.72, 2.81, -1.58).rotX(-18);
        b.box(-0.08, -0.01, -0.09, 0.08, 0.01, 0.09, DM);
        b.pop();
        // Round drum on top of the housing
        b.cylY(0.72, 2.22, -1.50, 0.11, 0.42, 12, K, DM);
        b.cylY(0.72, 2.46, -1.50, 0.13, 0.06, 12, DM, DM);
        // Hazard strip on the end face
        b.box(-1.26, 0.80, -2.075, 1.26, 1.10, -2.050, Atlas.HAZARD);
        // Red lights on the end face
        for (int s : new int[]{-1, 1}) {
            b.box(s * 1.020 - 0.12, 1.120, -2.07, s * 1.020 + 0.12, 1.240, -2.04, K);
            gl.box(s * 1.020 - 0.09, 1.145, -2.080, s * 1.020 + 0.090, 1.215, -2.070, Atlas.LIGHT_R);
        }

        b.cylY(-1.05, 1.62, -0.24, 0.070, 0.42, 10, Atlas.PAVER_RED, Atlas.PAVER_RED);
        b.cylY(-1.05, 1.86, -0.24, 0.030, 0.06, 6, K, K);
        b.rod(-1.05, 1.890, -0.24, -1.120, 1.890, -0.18, 0.012, K);
        b.box(-1.130, 1.450, -0.330, -0.970, 1.500, -0.160, DM); // bracket

        b.box(0.700, 1.370, -0.340, 1.100, 1.620, -0.100, Atlas.PAVER_RED, Atlas.PAVER_RED, DM, DM, DM, DM);
        b.box(0.860, 1.620, -0.240, 0.940, 1.660, -0.200, K);

        b.box(-1.250, 0.920, 0.35, -1.100, 1.250, 1.20, Y);
        b.cylX(-1.270, 1.150, 0.950, 0.050, 0.050, 8, K, K);
    }

    /** Cab: floor, two seats with control panels, railings, access steps,
     *  roof with lights and mirrors. */
    private static void cab(MeshBuilder b, MeshBuilder gl) {
        b.box(-1.28, 1.300, -0.36, 1.28, 1.370, 1.32, K, Atlas.PAVER_CHECKER, Y, Y, Y, Y); // cab floor
        b.box(-1.200, 1.370, 1.180, 1.200, 1.720, 1.300, Y);
        b.box(-1.200, 1.720, 1.120, 1.200, 1.760, 1.300, K);
        for (int s : new int[]{-1, 1}) {
            double xs = s * 0.62;
            b.cylY(xs, 1.520, 0.020, 0.060, 0.30, 8, DM, DM); // seat column
            b.box(xs - 0.24, 1.660, -0.18, xs + 0.24, 1.720, 0.30, DM); // seat base
            b.box(xs - 0.25, 1.720, -0.16, xs + 0.25, 1.820, 0.30, Atlas.LEATHER);
            b.push().translate(xs, 1.800, -0.160).rotX(-12); // reclined back
            b.box(-0.250, 0.000, -0.10, 0.250, 0.580, 0.000, Atlas.LEATHER);
            b.box(-0.150, 0.620, -0.09, 0.150, 0.780, 0.000, Atlas.LEATHER);
            b.pop();
            // armrests and their supports
            for (int a : new int[]{-1, 1}) b.box(xs + a * 0.270 - 0.030, 1.920, -0.10, xs + a * 0.270 + 0.030, 1.970, 0.260, K);
            for (int a : new int[]{-1, 1}) b.box(xs + a * 0.270 - 0.020, 1.700, 0.12, xs + a * 0.270 + 0.020, 1.920, 0.17, K);
            // Column + tilted control panel
            b.box(xs - 0.07, 1.370, 0.70, xs + 0.07, 1.920, 0.84, DM);
            b.push().translate(xs, 1.980, 0.740).rotX(28);
            b.box(-0.30, -0.06, -0.16, 0.30, 0.06, 0.16, DM, K, DM, DM, DM, DM);
            b.box(-0.17, 0.061, -0.10, 0.17, 0.066, 0.12, Atlas.PAVER_SCREEN);
            // screen glow on the glow mesh
            gl.push().translate(xs, 1.980, 0.740).rotX(28);
            gl.box(-0.16, 0.067, -0.09, 0.16, 0.069, 0.11, Atlas.PAVER_SCREEN);
            gl.pop();
            // knob row, in panel space
            for (int k = 0; k < 3; k++) {
                b.cylY(-0.22 + k * 0.05 + (k == 2 ? 0.30 : 0.0), 0.1, -0.08, 0.018, 0.06, 6,
                        k == 1 ? Atlas.PAVER_RED : K, K);
            }
            // joystick
            b.rod(0.22, 0.060, 0.020, 0.240, 0.200, -0.020, 0.014, K);
            b.box(0.215, 0.200, -0.040, 0.265, 0.240, 0.000, K);
            b.pop();
        }
        // Side railings (the right side leaves an opening above the steps)
        for (int s : new int[]{-1, 1}) {
            double x = s * 1.250;
            for (double z : new double[]{-0.33, 0.15, 0.65, 1.15}) {
                if (s <= 0 || z != 0.15) rail(b, x, 1.37, z, x, 2.30, z);
            }
            if (s < 0) {
                rail(b, x, 2.30, -0.33, x, 2.30, 1.15);
                rail(b, x, 1.85, -0.33, x, 1.85, 1.15);
            } else {
                rail(b, x, 2.30, 0.65, x, 2.30, 1.15);
                rail(b, x, 1.85, 0.65, x, 1.85, 1.15);
                rail(b, x, 2.30, -0.33, x, 2.30, -0.10);
                rail(b, x, 1.85, -0.33, x, 1.85, -0.10);
            }
        }
        rail(b, -1.250, 2.300, -0.330, 1.250, 2.300, -0.330);
        // Side steps (2 treads jutting out the right flank)
        for (int k = 0; k < 2; k++) {
            double y = 0.450 + k * 0.420;
            b.box(1.250, y, 0.100, 1.480, y + 0.050, 0.620, K, Atlas.PAVER_CHECKER, DM, DM, DM, DM);
        }
        b.box(1.460, 0.450, 0.080, 1.490, 1.300, 0.120, DM);
        b.box(1.460, 0.450, 0.600, 1.490, 1.300, 0.640, DM);
        rail(b, 1.400, 1.450, 0.05, 1.400, 2.200, 0.05);
        for (double y : new double[]{1.550, 2.100}) {
            rail(b, 1.250, y, 0.05, 1.400, y, 0.05);
        }
        // Roof posts and roof
        for (int sx : new int[]{-1, 1}) for (double z : new double[]{-0.30, 1.22}) {
            b.cylY(sx * 1.160, 2.180, z, 0.045, 1.640, 8, DM, DM);
        }
        b.extrudeX(pts(-0.62,3.00, 1.48,3.00, 1.55,3.06, 1.48,3.13, -0.62,3.13, -0.68,3.06),
                -1.32, 1.32, Y, Y);
        b.box(-1.28, 2.985, -0.58, 1.28, 3.000, 1.44, K);
        b.box(-0.14, 3.130, 0.28, 0.14, 3.280, 0.52, DM);
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2 + Math.PI / 4;
            b.rod(Math.cos(a) * 0.12, 3.280, 0.400 + Math.sin(a) * 0.12,
                    Math.cos(a) * 0.12, 3.500, 0.400 + Math.sin(a) * 0.12, 0.008, DM);
        }
        // Corner work lights under the roof edge
        for (int s : new int[]{-1, 1}) for (int fz : new int[]{-1, 1}) {
            double x = s * 1.020, z = fz > 0 ? 1.470 : -0.640;
            b.box(x - 0.110, 2.900, z - 0.060, x + 0.110, 3.000, z + 0.060, K);
            double zf = z + fz * 0.061;
            gl.box(x - 0.090, 2.915, Math.min(zf, zf + fz * 0.002), x + 0.090, 2.985, Math.max(zf, zf + fz * 0.002), Atlas.LIGHT_W);
        }
        b.box(-0.550, 3.130, 1.300, 0.550, 3.210, 1.440, K);
        b.box(-0.520, 3.135, 1.441, 0.520, 3.205, 1.443, Atlas.PAVER_LEDBAR);
        gl.box(-0.500, 3.145, 1.444, 0.500, 3.195, 1.446, Atlas.LIGHT_W); // ledbar lit
        for (int s : new int[]{-1, 1}) {
            b.rod(s * 1.160, 2.700, 1.220, s * 1.480, 2.620, 1.300, 0.015, K); // mirror arms
            b.box(s * 1.480 - 0.04, 2.450, 1.26, s * 1.480 + 0.04, 2.700, 1.340, K, K, K, Atlas.PAVER_GLASS, K, K);
        }
    }

    /** Hopper: conveyor floor, walls, hinged side wings with their rams,
     *  asphalt load, push rollers, plate and lamps. */
    private static void hopper(MeshBuilder b, MeshBuilder gl) {
        b.box(-1.220, 0.720, 1.550, 1.220, 0.820, 3.080, DM, Atlas.PAVER_CONVEYOR, DM, DM, DM, DM);
        b.box(-0.450, 0.800, 1.550, 0.450, 0.830, 3.060, K, Atlas.PAVER_CONVEYOR, K, K, K, K);
        // hopper end walls
        b.box(-1.220, 0.820, 1.520, 1.220, 1.300, 1.580, Y);
        b.box(-1.220, 0.820, 3.000, 1.220, 1.200, 3.100, Y);
        b.box(-1.240, 1.180, 2.980, 1.240, 1.240, 3.120, K); // wall rim
        // side wings, tilted outwards, each with its ram
        for (int s : new int[]{-1, 1}) {
            b.push().translate(s * 1.220, 0.82, 2.32).rotZ(s * -28);
            b.box(-0.025, 0.000, -0.76, 0.025, 0.62, 0.76, Y);
            b.cylZ(0.000, 0.63, 0.000, 0.030, 1.540, 8, K, K); // rod
            b.box(-0.030, 0.500, -0.76, 0.030, 0.60, 0.76, Atlas.HAZARD);
            b.box(-0.030, 0.050, 0.70, 0.030, 0.60, 0.78, Y);
            b.pop();
            ram(b, s * 0.95, 0.80, 2.32, s * 1.420, 1.18, 2.320, 0.045);
        }
        // asphalt load heaped in the hopper
        b.extrudeX(pts(1.62,0.83, 2.96,0.83, 2.80,1.06, 2.40,1.20, 1.95,1.18, 1.68,1.02),
                -1.05, 1.05, Atlas.PAVER_MIX, Atlas.PAVER_MIX);
        // push bar
        b.box(-1.150, 0.420, 3.080, 1.150, 0.720, 3.180, DM);
        // Push rollers on their brackets
        for (int s : new int[]{-1, 1}) {
            b.box(s * 0.750 - 0.320, 0.400, 3.160, s * 0.750 - 0.270, 0.700, 3.400, DM);
            b.box(s * 0.750 + 0.270, 0.400, 3.160, s * 0.750 + 0.320, 0.700, 3.400, DM);
            b.cylX(s * 0.750, 0.550, 3.300, 0.130, 0.540, 12, RB, Atlas.SILVER);
        }
        b.box(-0.30, 0.850, 3.101, 0.30, 0.970, 3.104, Atlas.PAVER_PLATE);
        // mud flaps
        for (int s : new int[]{-1, 1}) {
            b.box(s * 1.170 - 0.050, 0.420, 1.660, s * 1.170 + 0.050, 0.720, 1.700, RB);
        }
        for (int s : new int[]{-1, 1}) {
            // hopper lamps
            b.box(s * 0.980 - 0.120, 1.000, 3.100, s * 0.980 + 0.120, 1.140, 3.150, K);
            gl.box(s * 0.980 - 0.090, 1.015, 3.151, s * 0.980 + 0.090, 1.125, 3.153, Atlas.LIGHT_W);
        }
    }

    /** Tow arms along both sides, with their lift rams and hoses. */
    private static void towArms(MeshBuilder b) {
        for (int s : new int[]{-1, 1}) {
            double x = s * 1.290;
            b.box(x - 0.05, 0.500, -2.550, x + 0.05, 0.660, 0.700, DM, Y, DM, DM, Y, Y);
            b.box(x - 0.07, 0.460, 0.600, x + 0.07, 0.700, 0.780, K); // pivot lug
            ram(b, x, 1.200, -1.600, x, 0.660, -2.300, 0.050);
            b.rod(x, 0.580, -2.000, s * 0.950, 0.740, -1.300, 0.020, Atlas.PAVER_HOSE);
        }
    }

    /** Screed of the given width: board, walkway, guard rails, end plates
     *  and side controls in one mesh; the auger, built around
     *  AUGER_Y/AUGER_Z so it can be spun, in another. */
    private static Screed buildScreed(double w) {
        double h = w / 2.0;
        MeshBuilder b = new MeshBuilder();
        b.extrudeX(pts(-2.35,0.04, -2.06,0.04, -2.06,0.32, -2.16,0.62, -2.95,0.62, -3.05,0.42, -3.05,0.10),
                -h, h, Y, Y);
        b.box(-h, 0.00, -3.02, h, 0.04, -2.08, DM, M, DM, DM, DM, DM); // screed plate
        b.box(-h, 0.62, -3.18, h, 0.67, -2.62, K, Atlas.PAVER_CHECKER, DM, DM, DM, DM); // walkway
        // Side panels, one per ~2.5 m section, with seams between sections
        int n = Math.max(1, (int) Math.round(w / 2.5));
        for (int i = 0; i < n; i++) {
            double x0 = -h + w * i / n;
            double x1 = -h + w * (i + 1) / n;
            b.box(x0 + 0.02, 0.12, -3.065, x1 - 0.02, 0.40, -3.05, Atlas.PAVER_SCREED_SIDE);
            if (i > 0) {
                b.box(x0 - 0.015, 0.06, -3.07, x0 + 0.015, 0.60, -2.10, K);
            }
        }
        // Guard rail along the walkway
        b.cylX(0, 1.20, -3.14, 0.022, w, 8, Y, Y);
        b.cylX(0, 0.92, -3.14, 0.018, w, 8, Y, Y);
        int posts = Math.max(2, (int) Math.round(w / 1.2) + 1);
        for (int i = 0; i < posts; i++) {
            double x = -h + 0.04 + (w - 0.08) * i / (posts - 1);
            rail(b, x, 0.67, -3.14, x, 1.20, -3.14);
        }
        b.box(-h, 0.46, -2.12, h, 0.52, -1.82, DM, Y, DM, DM, DM, DM);
        for (int s : new int[]{-1, 1}) {
            double x = s * h;
            double xi = x, xo = x + s * 0.035;
            // end plate with hazard strip
            b.box(Math.min(xi, xo), 0.00, -3.10, Math.max(xi, xo), 0.70, -1.80, Y, Y, Y, Y, Y, Y);
            b.box(Math.min(xi, xo) - 0.001, 0.55, -3.08, Math.max(xi, xo) + 0.001, 0.68, -1.85, Atlas.HAZARD);
            // control console on a post
            double xp = x - s * 0.35;
            b.box(xp - 0.08, 0.67, -3.05, xp + 0.08, 1.10, -2.95, DM);
            b.push().translate(xp, 1.15, -2.98).rotX(-30);
            b.box(-0.18, -0.05, -0.12, 0.18, 0.05, 0.12, DM, K, DM, DM, DM, DM);
            b.box(-0.12, 0.051, -0.08, 0.12, 0.055, 0.08, Atlas.PAVER_SCREEN);
            b.pop();
            // outboard arm with height sensor
            b.rod(x - s * 0.05, 0.75, -2.60, x + s * 0.30, 0.75, -1.70, 0.02, Y);
            b.box(x + s * 0.30 - 0.07, 0.60, -1.77, x + s * 0.30 + 0.07, 0.78, -1.63, Y, K, Y, Y, Y, Y);
            b.cylY(x + s * 0.30, 0.55, -1.70, 0.04, 0.10, 8, K, K);
            // extension ram, only on screeds wide enough to extend
            if (w > 3.0) {
                ram(b, s * 0.4, 0.58, -2.0, s * (h - 0.25), 0.58, -2.0, 0.035);
            }
        }
        // Auger: shaft, central gearbox and helical blades on each side
        MeshBuilder a = new MeshBuilder();
        double r = 0.17;
        a.cylX(0, AUGER_Y, AUGER_Z, 0.045, w - 0.1, 8, M, M);
        a.cylX(0, AUGER_Y, AUGER_Z, 0.08, 0.3, 10, DM, DM);
        int steps = (int) Math.round((h - 0.2) / 0.05);
        for (int s : new int[]{-1, 1}) {
            for (int i = 0; i < steps; i++) {
                double x = s * (0.18 + i * 0.05);
                double ang = s * (i * 0.05 / 0.3) * 360.0;
                a.push().translate(x, AUGER_Y, AUGER_Z).rotX(ang);
                a.box(-0.012, 0.04, -0.035, 0.012, r, 0.035, M);
                a.pop();
            }
        }
        return new Screed(b.build(), a.build());
    }
}
