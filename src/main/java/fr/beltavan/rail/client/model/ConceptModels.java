/*
 * Builds the meshes for a set of military and freight rail vehicles: a military flat wagon with
 * interchangeable loads, a container flat, an armored locomotive with two cabs, and armored troop
 * or command cars. Each of milFlat, containerFlat, armoredLoco and armoredCar creates a CarModel
 * and a CarModel.Kit and takes MeshBuilders from the kit: body(0) and body(1) as far and near, and
 * body(2) and glow(2) for the interior. It fills them through the helpers here and in CarModels
 * and Cabs, adds the bogies and four wheelsets, and returns k.finish. Load helpers work inside
 * push/translate frames that they pop before returning. Coordinates are metres, with x across the
 * car, y up and z along it, and most parts are mirrored by looping over side or end values of ±1.
 */
package fr.beltavan.rail.client.model;

import static fr.beltavan.rail.client.model.MeshBuilder.p;
import static fr.beltavan.rail.client.model.MeshBuilder.uv;

import java.util.ArrayList;
import java.util.List;

/**
 * Modèles exploratoires : plat militaire et ses chargements (char, blindé,
 * rails, matériaux, portique de chantier), plat porte-conteneurs,
 * locomotive blindée et wagons blindés (troupe ou commandement).
 */
public final class ConceptModels {

    /** Demi-longueur du plat militaire, mètres. */
    static final double MF_END = 7.9;
    /** Hauteur du plancher du plat militaire, mètres. */
    static final double MF_DECK = 1.28;
    /** Pivots du plat militaire, mètres. */
    static final double MF_PIV = 5.6;
    /** Demi-largeur du plat militaire élargi, mètres. */
    static final double MF_WIDE = 1.86;

    /** Demi-longueur de la locomotive blindée, mètres. */
    static final double AL_END = 9.0;
    /** Demi-longueur des wagons blindés, mètres. */
    static final double AC_END = 9.6;

    /**
     * The private constructor keeps the class from being instantiated from outside; every member
     * is static.
     */
    private ConceptModels() {
    }

    // --- toolbox -------------------------------------------------------------

    /**
     * Paroi entre deux anneaux (x, z) de même nombre de sommets, aux hauteurs
     * {@code y0} et {@code y1} : normales horizontales depuis le centre de
     * l'anneau bas. Bouchon du haut (et du bas si {@code bottom}) quand
     * {@code cap} n'est pas nul ; {@code inward} retourne les normales.
     */
    static void loft(MeshBuilder mb, double[][] bot, double y0, double[][] top, double y1,
            float[] side, float[] cap, boolean bottom, boolean inward) {
        // The centroid of the bottom ring is used only as the origin of each side normal. The top
        // ring is indexed with the same i and j, so it must hold at least bot.length points,
        // paired by index with the bottom ring.
        int n = bot.length;
        double cx = 0, cz = 0;
        for (double[] q : bot) {
            cx += q[0];
            cz += q[1];
        }
        cx /= n;
        cz /= n;
        for (int i = 0; i < n; i++) {
            // j wraps to 0 so the last side closes the ring back onto the first vertex.
            int j = (i + 1) % n;
            // The side normal runs from the centroid to the midpoint of the bottom edge and is
            // passed unnormalised. For example, in a square with corners (±1, ±1), the edge from
            // (1, -1) to (1, 1) has midpoint (1, 0), which gives the normal (1, 0, 0).
            double hx = (bot[i][0] + bot[j][0]) / 2.0 - cx;
            double hz = (bot[i][1] + bot[j][1]) / 2.0 - cz;
            // Negating the normal serves walls that are meant to be seen from inside, such as the
            // inner face of the anti-aircraft parapet in armoredCar.
            if (inward) {
                hx = -hx;
                hz = -hz;
            }
            // The vertices run bottom i, bottom j, top j, top i, with v = 1 on the bottom edge and
            // v = 0 on the top edge, so the side texture spans each face once from bottom to top.
            mb.quad(p(bot[i][0], y0, bot[i][1]), p(bot[j][0], y0, bot[j][1]),
                    p(top[j][0], y1, top[j][1]), p(top[i][0], y1, top[i][1]),
                    uv(side, 0, 1), uv(side, 1, 1), uv(side, 1, 0), uv(side, 0, 0),
                    (float) hx, 0f, (float) hz);
        }
        // A null cap leaves an open tube; the parapet lofts rely on this. The top cap gets
        // direction +1 and the bottom cap -1, and inward swaps both signs.
        if (cap != null) {
            capPoly(mb, top, y1, cap, inward ? -1 : 1);
            if (bottom) {
                capPoly(mb, bot, y0, cap, inward ? 1 : -1);
            }
        }
    }

    /** Bouchon plan d'un polygone, UVs tirées de sa boîte englobante. */
    static void capPoly(MeshBuilder mb, double[][] pts, double y, float[] tex, int dir) {
        // The bounding box starts from ±1e9 sentinels, so the first point always narrows it. This
        // assumes coordinates stay within that range.
        double x0 = 1e9, x1 = -1e9, z0 = 1e9, z1 = -1e9;
        for (double[] q : pts) {
            x0 = Math.min(x0, q[0]);
            x1 = Math.max(x1, q[0]);
            z0 = Math.min(z0, q[1]);
            z1 = Math.max(z1, q[1]);
        }
        List<float[]> P = new ArrayList<>();
        List<float[]> T = new ArrayList<>();
        for (double[] q : pts) {
            P.add(p(q[0], y, q[1]));
            // Each UV is the point's position across the box, scaled to 0..1. For example, with x
            // spanning -1.62 to 1.62, a point at x = 0.95 maps to (0.95 + 1.62) / 3.24 ≈ 0.79. A
            // polygon with no extent on x or on z divides by zero here.
            T.add(uv(tex, (q[0] - x0) / (x1 - x0), (q[1] - z0) / (z1 - z0)));
        }
        // The facing direction dir comes from loft: +1 for the top cap and -1 for the bottom cap,
        // or the reverse when inward.
        mb.polygon(P, T, 0, dir, 0);
    }

    /** Anneau régulier de {@code n} côtés (rayon {@code r}) centré en z = {@code cz}. */
    static double[][] ngon(double r, int n, double cz) {
        double[][] o = new double[n][];
        for (int i = 0; i < n; i++) {
            // The half-step offset (i + 0.5) keeps any vertex off the +x axis; with n = 10 the
            // first vertex sits at 18°. Each point is an (x, z) pair with angles increasing,
            // centred on x = 0 and z = cz, which matches the ring format loft expects.
            double a = 2 * Math.PI * (i + 0.5) / n;
            o[i] = new double[]{r * Math.cos(a), cz + r * Math.sin(a)};
        }
        return o;
    }

    /**
     * Chenille autour d'une boucle (z, y) : la boucle est subdivisée au pas
     * {@code pitch}, ruban extérieur {@code Atlas.TRACK}, face intérieure
     * décalée de {@code thick} vers le dedans, flancs en x0 et x1.
     */
    static void band(MeshBuilder mb, List<double[]> loop, double x0, double x1,
            double thick, double pitch) {
        // Each loop edge is cut into about length / pitch pieces, and never fewer than one. For
        // example, the tank's bottom run from z = -2.95 to 2.95 is 5.9 m long, and 5.9 / 0.17 ≈
        // 34.7 rounds to 35 pieces. Only the start point of each piece is added, because the next
        // edge supplies the shared end point.
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i < loop.size(); i++) {
            double[] a = loop.get(i), b = loop.get((i + 1) % loop.size());
            int sub = Math.max(1, (int) Math.round(Math.hypot(b[0] - a[0], b[1] - a[1]) / pitch));
            for (int k = 0; k < sub; k++) {
                pts.add(new double[]{a[0] + (b[0] - a[0]) * k / sub,
                        a[1] + (b[1] - a[1]) * k / sub});
            }
        }
        // The loop's winding, taken from MeshBuilder.signedArea, decides the sign of each
        // perpendicular. This lets the same code build a band whichever way the loop is ordered.
        boolean ccw = MeshBuilder.signedArea(loop) > 0;
        int n = pts.size();
        double[][] in = new double[n][];
        for (int i = 0; i < n; i++) {
            // The inner vertex is pushed along the perpendicular of the chord from the previous
            // point to the next one. This central difference gives a normal averaged over both
            // neighbouring segments, so the inner surface follows corners evenly. The chord is
            // normalised by l, so each point moves exactly thick.
            double[] a = pts.get((i + n - 1) % n), b = pts.get(i), c = pts.get((i + 1) % n);
            double ez = c[0] - a[0], ey = c[1] - a[1], l = Math.hypot(ez, ey);
            double nz = (ccw ? ey : -ey) / l, ny = (ccw ? -ez : ez) / l;
            in[i] = new double[]{b[0] - nz * thick, b[1] - ny * thick};
        }
        // Each segment emits four quads: the outer tread textured TRACK, the inner face in
        // DARKMETAL, and one BLACK flank at each of x0 and x1.
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double[] a = pts.get(i), b = pts.get(j);
            double ez = b[0] - a[0], ey = b[1] - a[1];
            // This normal is not normalised; its length equals the segment length. It is used only
            // for direction on the tread and the inner face.
            double nz = ccw ? ey : -ey, ny = ccw ? -ez : ez;
            // The loop stores (z, y), so every point is swapped into p(x, y, z) as p(x, a[1],
            // a[0]).
            mb.quad(p(x0, a[1], a[0]), p(x1, a[1], a[0]), p(x1, b[1], b[0]), p(x0, b[1], b[0]),
                    uv(Atlas.TRACK, 0, 0), uv(Atlas.TRACK, 1, 0), uv(Atlas.TRACK, 1, 1),
                    uv(Atlas.TRACK, 0, 1), 0, (float) ny, (float) nz);
            // The inner face reuses the same segment normal with its sign reversed, so it faces
            // into the loop.
            mb.quad(p(x0, in[i][1], in[i][0]), p(x1, in[i][1], in[i][0]),
                    p(x1, in[j][1], in[j][0]), p(x0, in[j][1], in[j][0]),
                    uv(Atlas.DARKMETAL, 0, 0), uv(Atlas.DARKMETAL, 1, 0),
                    uv(Atlas.DARKMETAL, 1, 1), uv(Atlas.DARKMETAL, 0, 1), 0, (float) -ny, (float) -nz);
            // The flank normal is +x on the x1 side and -x on the x0 side, and its quad spans from
            // the outer points to the offset inner points of the same segment.
            for (double x : new double[]{x0, x1}) {
                mb.quad(p(x, a[1], a[0]), p(x, b[1], b[0]), p(x, in[j][1], in[j][0]),
                        p(x, in[i][1], in[i][0]), uv(Atlas.BLACK, 0, 0), uv(Atlas.BLACK, 1, 0),
                        uv(Atlas.BLACK, 1, 1), uv(Atlas.BLACK, 0, 1), x == x1 ? 1 : -1, 0, 0);
            }
        }
    }

    /** Points (z, y) — raccourci. */
    static List<double[]> zy(double... v) {
        // Callers pass flat lists of alternating z, y values; building the point list is left to
        // CarModels.pts.
        return CarModels.pts(v);
    }

    /**
     * Applique blindée : plaque de camouflage saillante, six boulons.
     */
    static void applique(MeshBuilder near, int s, double xs, double t, double z0, double z1,
            double y0, double y1) {
        // s is the side (±1). Taking the min and max keeps the box corners ordered on both sides.
        // For example, with s = -1, xs = 1.515 and t = 0.05, the plate spans x = -1.565 to -1.515.
        double a = Math.min(s * xs, s * (xs + t)), b = Math.max(s * xs, s * (xs + t));
        near.box(a, y0, z0, b, y1, z1, new float[][]{Atlas.CAMO});
        // The bolt heads sit 0.012 m beyond the plate's outer face. Three z positions times two
        // heights give the six bolts.
        double xb = s * (xs + t + 0.012);
        for (double z : new double[]{z0 + 0.08, (z0 + z1) / 2, z1 - 0.08}) {
            for (double y : new double[]{y0 + 0.08, y1 - 0.08}) {
                near.boxC(xb, y, z, 0.025, 0.05, 0.05, new float[][]{Atlas.DARKMETAL});
            }
        }
    }

    /** Échelle verticale (deux montants + échelons). */
    static void ladder(MeshBuilder near, int s, double x, double z, double y0, double y1) {
        // Two uprights stand 0.20 m either side of z.
        for (double dz : new double[]{-0.20, 0.20}) {
            near.rod(s * x, y0, z + dz, s * x, y1, z + dz, 0.018, Atlas.DARKMETAL);
        }
        // Rungs start 0.15 m above y0 and repeat every 0.30 m while below y1. For example, with y0
        // = 0.45 and y1 = 3.35, that gives ten rungs, from 0.60 to 3.30.
        for (double y = y0 + 0.15; y < y1; y += 0.30) {
            near.rod(s * x, y, z - 0.20, s * x, y, z + 0.20, 0.014, Atlas.DARKMETAL);
        }
    }

    /** Main courante de toit sur potelets (pas d'environ 1,5 m). */
    static void roofRail(MeshBuilder near, double x, double y, double z0, double z1) {
        // The top rail is a single rod 0.35 m above the base height y.
        near.rod(x, y + 0.35, z0, x, y + 0.35, z1, 0.015, Atlas.DARKMETAL);
        // The step is the length divided by the rounded number of 1.5 m spans, with at least one
        // span, so posts land on both z0 and z1. The 1e-6 tolerance keeps the last post despite
        // floating-point drift. For example, from -7.6 to 5.0 is 12.6 m; 12.6 / 1.5 = 8.4 rounds
        // to 8, so the step is 1.575 m and there are 9 posts.
        for (double z = z0; z <= z1 + 1e-6; z += (z1 - z0) / Math.max(1, Math.round((z1 - z0) / 1.5))) {
            near.rod(x, y, z, x, y + 0.35, z, 0.013, Atlas.DARKMETAL);
        }
    }

    /** Lance-pots fumigènes : trois rangées de deux tubes orientés (dx, dz). */
    static void smokeCluster(MeshBuilder near, double x, double y, double z, double dx, double dz) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                // Each row rises 0.09 m. The two tubes in a row are offset by ±0.05 along the
                // perpendicular (-dz, dx) to the firing direction. Each tube runs 0.22 times (dx,
                // dz) outward and climbs 0.10 m, so dx and dz scale its reach and are not
                // normalised.
                double yy = y + i * 0.09, off = (j - 0.5) * 0.10;
                near.cylinder(p(x - dz * off, yy, z + dx * off),
                        p(x + dx * 0.22 - dz * off, yy + 0.10, z + dz * 0.22 + dx * off),
                        0.04, 6, Atlas.DARKMETAL, Atlas.BLACK);
            }
        }
    }

    // --- Plat militaire -------------------------------------------------------

    /**
     * Plat militaire. Chargement : 0 = char, 1 = blindé à roues, 2 = rails,
     * 3 = plat élargi vide, 4 = matériaux, autre = portique de chantier.
     * Les charges 4 et plus prennent la livrée jaune de chantier ; 0, 1 et 3
     * reçoivent les élargissements latéraux et les rampes d'about.
     */
    static CarModel milFlat(int load) {
        // Loads 4 and above take the yellow work palette for both SOLID and SIDE; everything else
        // is olive.
        boolean work = load >= 4;
        float[] SOLID = work ? Atlas.WORK_YELLOW : Atlas.MIL_OLIVE;
        float[] SIDE = work ? Atlas.WORK_FLAT_SIDE : Atlas.MIL_FLAT_SIDE;
        // The model gets the pivot value MF_PIV and the same 0.46 that is passed first to the
        // BogieSpec further down.
        CarModel model = new CarModel((float) MF_PIV, 0.46F);
        CarModel.Kit k = new CarModel.Kit(model);
        // Throughout this method, large volumes are written to far and small fittings to near.
        MeshBuilder far = k.body(0), near = k.body(1);
        double zb = MF_END;
        // profil des longerons : ventre abaissé entre les bogies
        for (int side : new int[]{1, -1}) {
            // The sill outline in (z, y) is level at 1.28 on top. Underneath it drops from 1.00 at
            // the ends to 0.72 between z = ±4.4, which forms the lowered belly. For side -1 the x
            // bounds are mirrored to -1.42..-1.30.
            far.extrudeX(zy(-zb, 1.28, zb, 1.28, zb, 1.00, 6.3, 0.98, 4.4, 0.72,
                    -4.4, 0.72, -6.3, 0.98, -zb, 1.00),
                    side > 0 ? 1.30 : -1.42, side > 0 ? 1.42 : -1.30, SIDE, SOLID);
        }
        // plancher du plat
        far.box(-1.30, 1.18, -zb, 1.30, MF_DECK, zb,
                Atlas.UNDER, Atlas.MIL_DECK, SOLID, SOLID, null, null);
        // The centre beam stops 0.30 m short of each end of the deck.
        far.box(-0.30, 0.80, -zb + 0.30, 0.30, 1.18, zb - 0.30,
                new float[][]{SOLID}); // poutre centrale
        // traverses sous le plancher
        for (double z = -6.6; z <= 6.61; z += 1.1) {
            near.box(-1.30, 0.95, z - 0.05, 1.30, 1.18, z + 0.05,
                    new float[][]{SOLID});
        }
        // The bolsters at ±5.6 line up with MF_PIV, the pivot value given to the model.
        for (double z : new double[]{-5.6, 5.6}) {
            far.box(-1.30, 0.90, z - 0.3, 1.30, 1.18, z + 0.3,
                    new float[][]{SOLID});
        }
        // The side extensions go to the tank, the APC and the empty wide flat. The same condition
        // is tested again for the end ramps.
        boolean wide = load <= 1 || load == 3;
        if (wide) {
            // xo equals MF_WIDE, the outer edge of the extension; zz is its half-length, 0.45 m
            // shorter than the deck.
            double xo = 1.86, zz = 7.45;
            for (int side : new int[]{1, -1}) {
                // passerelle d'élargissement
                double a0 = Math.min(side * 1.42, side * (xo - 0.06)),
                        a1 = Math.max(side * 1.42, side * (xo - 0.06));
                far.box(a0, 1.20, -zz, a1, MF_DECK, zz,
                        Atlas.DARKMETAL, Atlas.WALKWAY, SOLID, SOLID, null, null);
                // rive extérieure
                double l0 = Math.min(side * (xo - 0.06), side * xo),
                        l1 = Math.max(side * (xo - 0.06), side * xo);
                far.box(l0, 1.08, -zz, l1, 1.34, zz,
                        new float[][]{SOLID});
                // Hazard marking covers the last 0.70 m at each end of the outer rail and stands
                // 0.01 m proud of it on both faces.
                for (int end : new int[]{1, -1}) {
                    near.box(l0 - 0.01, 1.09,
                            Math.min(end * (zz - 0.70), end * (zz - 0.02)), l1 + 0.01, 1.33,
                            Math.max(end * (zz - 0.70), end * (zz - 0.02)),
                            new float[][]{Atlas.HAZARD}); // marquage d'extrémité
                }
                // consoles, patins et anneaux d'arrimage
                for (double z = -6.9; z <= 6.91; z += 1.15) {
                    near.rod(side * 1.42, 0.90, z, side * (xo - 0.10), 1.19,
                            z, 0.035, SOLID);
                    near.box(Math.min(side * 1.40, side * 1.47), 1.21, z - 0.12,
                            Math.max(side * 1.40, side * 1.47), 1.29, z + 0.12,
                            new float[][]{Atlas.DARKMETAL});
                    near.cylX(side * (xo - 0.16), 1.295, z + 0.55, 0.035, 0.07, 6,
                            Atlas.YELLOW, Atlas.YELLOW);
                }
                // feux aux coins de l'élargissement
                for (int end : new int[]{1, -1}) {
                    // Each lamp is built in its own MeshBuilder and handed to k.lamp together with
                    // its end, so it stays out of the body meshes.
                    MeshBuilder lb = new MeshBuilder();
                    lb.box(l0 - 0.01, 1.12, Math.min(end * (zz - 0.12), end * zz),
                            l1 + 0.01, 1.24, Math.max(end * (zz - 0.12), end * zz),
                            new float[][]{Atlas.LENS});
                    k.lamp(lb, end, false);
                }
            }
        } else {
            // ranchers et anneaux d'arrimage le long des longerons
            for (int side : new int[]{1, -1}) {
                // Without extensions, stakes stand every 1.0 m from -7 to 7, 15 per side, each
                // with a ring just inboard at x = ±1.36.
                for (double z = -7.0; z <= 7.01; z += 1.0) {
                    near.box(Math.min(side * 1.42, side * 1.47), 1.02, z - 0.09,
                            Math.max(side * 1.42, side * 1.47), 1.21, z + 0.09,
                            new float[][]{SOLID});
                    near.cylX(side * 1.36, 1.295, z, 0.035, 0.07, 6, Atlas.YELLOW, Atlas.YELLOW);
                }
            }
        }
        // rampes d'about, marchepieds, mains montoires et feux arrière
        for (int end : new int[]{1, -1}) {
            if (load <= 1 || load == 3) {
                // The ramp frame is placed at deck height on the end edge. For end -1 it is turned
                // 180° so the same local box faces outward. It is then tilted 14° about x, and the
                // pop restores the wagon frame.
                near.push().translate(0, MF_DECK, end * (zb - 0.05));
                if (end < 0) {
                    near.rotY(180);
                }
                near.rotX(14.0);
                near.box(-1.0, 0, -0.02, 1.0, 0.65, 0.04, new float[][]{Atlas.WALKWAY});
                near.pop();
            }
            for (int side : new int[]{1, -1}) {
                // A step and a grab rod are added at each of the four corners, below and beside
                // the end of the deck.
                near.box(Math.min(side * 1.05, side * 1.42), 0.55, Math.min(end * 7.45, end * 7.75),
                        Math.max(side * 1.05, side * 1.42), 0.60, Math.max(end * 7.45, end * 7.75),
                        new float[][]{Atlas.STEP});
                near.rod(side * 1.4, 0.58, end * 7.5, side * 1.4, MF_DECK, end * 7.5, 0.015, Atlas.YELLOW);
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(side * 0.95, side * 1.15), 1.0, Math.min(end * 7.92, end * 7.95),
                        Math.max(side * 0.95, side * 1.15), 1.2, Math.max(end * 7.92, end * 7.95),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
        }
        // There is a single handbrake wheel, on the +x side near the +z end.
        near.cylX(1.44, 1.1, 7.2, 0.22, 0.03, 16, Atlas.RED, Atlas.RED); // volant de frein à main
        CarModels.buffersAndCoupling(far, near, zb, 8.2, true);
        // Dispatches the load. Case 3 adds nothing beyond the extensions already built, and any
        // value not listed falls to the gantry.
        switch (load) {
            case 0: tank(far, near, MF_DECK, 0.35, true); break;
            case 1: apc(far, near, MF_DECK, 0.0, true); break;
            case 2: railsLoad(far, near, MF_DECK); break;
            case 3: break;
            case 4: materials(far, near, MF_DECK); break;
            default: gantry(k, far, near, MF_DECK);
        }
        // One bogie mesh pair serves both bogies. Each bogie b = ±1 gets two wheelsets at ±0.9,
        // which is half the 1.8 passed to BogieSpec, just as the locomotive uses ±1.5 with 3.0.
        // That makes four wheelsets in all.
        CarModels.BogieSpec bs = new CarModels.BogieSpec(0.46F, 1.8F, 0.82F, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1}) {
            for (float z : new float[]{-0.9f, 0.9f}) {
                k.wheelset(ws, wf, b, bs.r(), z);
            }
        }
        return k.finish(bFar, bNear);
    }

    /** Char : chenilles, caisse, tourelle et canon ; en transport la tourelle est tournée vers l'arrière. */
    static void tank(MeshBuilder far, MeshBuilder near, double y0, double zc, boolean transport) {
        // The tank frame is pushed on both builders at deck height y0 and offset zc. The final
        // pair of pops balances it, and the turret frame pushed later is popped first.
        far.push().translate(0, y0, zc);
        near.push().translate(0, y0, zc);
        // contour (z, y) des chenilles
        List<double[]> loop = zy(-2.95, 0.0, 2.95, 0.0, 3.35, 0.20, 3.62, 0.45, 3.66, 0.62,
                3.55, 0.80, 3.35, 0.88, -3.45, 0.90, -3.72, 0.78, -3.8, 0.55,
                -3.7, 0.32, -3.35, 0.10);
        // On each side, the near builder gets a full band around the loop, 0.07 m thick at a 0.17
        // m pitch. The far builder gets only a solid TRACK box over the same span.
        for (int s : new int[]{1, -1}) {
            band(near, loop, s > 0 ? 1.22 : -1.72, s > 0 ? 1.72 : -1.22, 0.07, 0.17);
            far.box(Math.min(s * 1.25, s * 1.7), 0.05, -3.6, Math.max(s * 1.25, s * 1.7), 0.85, 3.5,
                    new float[][]{Atlas.TRACK});
            // galets de roulement
            for (int i = 0; i < 6; i++) {
                // Six road wheels are spaced 1.0 m apart from z = -2.55 to 2.45, each with a
                // narrower hub cylinder laid over it.
                double z = -2.55 + i * 1.0;
                near.cylX(s * 1.47, 0.36, z, 0.33, 0.44, 16, Atlas.DARKMETAL, Atlas.WHEEL);
                near.cylX(s * 1.47, 0.36, z, 0.12, 0.48, 8, Atlas.DARKMETAL, Atlas.DARKMETAL); // moyeux
            }
            // barbotin et roue folle
            near.cylX(s * 1.47, 0.55, -3.45, 0.31, 0.46, 14, Atlas.DARKMETAL, Atlas.BOGIE);
            near.cylX(s * 1.47, 0.55, 3.38, 0.27, 0.46, 14, Atlas.DARKMETAL, Atlas.WHEEL);
            // jupes latérales
            far.box(Math.min(s * 1.73, s * 1.79), 0.50, -3.30, Math.max(s * 1.73, s * 1.79), 0.99, 3.45,
                    new float[][]{Atlas.CAMO});
            near.box(Math.min(s * 1.73, s * 1.79), 0.62, 3.45, Math.max(s * 1.73, s * 1.79), 0.99, 3.75,
                    new float[][]{Atlas.CAMO});
        }
        // caisse : bas de caisse et superstructure
        {
            // The lower hull is 2.4 m wide. The upper deck is 3.6 m wide, so it overhangs the
            // tracks, and it slopes down toward +z.
            far.extrudeX(zy(-3.7, 0.3, 2.9, 0.3, 3.8, 0.8, 3.7, 0.99, -3.85, 0.99, -3.85, 0.55),
                    -1.20, 1.20, Atlas.CAMO, Atlas.CAMO);
            far.extrudeX(zy(-3.85, 0.99, 3.7, 0.99, 2.55, 1.40, -3.7, 1.40, -3.85, 1.25),
                    -1.80, 1.80, Atlas.CAMO, Atlas.CAMO);
        }
        // grille moteur
        near.box(-1.10, 1.40, -3.45, 1.10, 1.43, -1.95, new float[][]{Atlas.GRILLE});
        // trappe du pilote et épiscopes
        near.cylY(0.0, 1.39, 2.25, 0.30, 0.06, 12, Atlas.CAMO, Atlas.CAMO);
        for (double x : new double[]{-0.18, 0.0, 0.18}) {
            near.box(x - 0.06, 1.38, 2.52, x + 0.06, 1.46, 2.58, new float[][]{Atlas.LENS});
        }
        // phares, coffres arrière et crochets de remorquage
        for (int s : new int[]{1, -1}) {
            near.box(Math.min(s * 1.45, s * 1.70), 1.00, 3.35, Math.max(s * 1.45, s * 1.70), 1.12, 3.50,
                    new float[][]{Atlas.LENS});
            near.box(Math.min(s * 1.25, s * 1.75), 1.40, -3.60, Math.max(s * 1.25, s * 1.75), 1.62, -2.20,
                    new float[][]{Atlas.CAMO});
            near.cylX(s * 0.95, 0.60, -3.88, 0.05, 0.20, 6, Atlas.DARKMETAL, Atlas.DARKMETAL);
            near.cylX(s * 0.95, 0.65, 3.85, 0.05, 0.20, 6, Atlas.DARKMETAL, Atlas.DARKMETAL);
        }
        // tourelle
        double tz = -0.30;
        // The turret frame sits on the hull roof at y 1.40, 0.30 m behind the tank's centre. In
        // transport it turns 180°, so the gun lies over the rear deck. Everything until the next
        // pops is in turret coordinates.
        for (MeshBuilder mb : new MeshBuilder[]{far, near}) {
            mb.push().translate(0, 1.40, tz);
            if (transport) {
                mb.rotY(180);
            }
        }
        // The turret's base and top outlines are (x, z) rings of six points each, as loft needs
        // equal counts. The top is pulled inward, which slopes the walls.
        double[][] tb = {{1.62, -2.30}, {1.62, 0.90}, {0.95, 2.05}, {-0.95, 2.05},
                {-1.62, 0.90}, {-1.62, -2.30}}, tt = {{1.45, -2.20}, {1.45, 0.75},
                {0.75, 1.65}, {-0.75, 1.65}, {-1.45, 0.75}, {-1.45, -2.20}};
        loft(far, tb, 0.00, tt, 0.74, Atlas.CAMO, Atlas.CAMO, false, false);
        // couronne et mantelet
        far.cylY(0.0, -0.03, 0.0, 1.15, 0.08, 20, Atlas.DARKMETAL, null);
        far.box(-0.38, 0.16, 1.55, 0.38, 0.62, 2.12, new float[][]{Atlas.CAMO});
        // canon : tube, évacuateur de fumées, bouche
        far.cylinder(p(0, 0.40, 2.0), p(0, 0.40, 4.2), 0.095, 12, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
        far.cylinder(p(0, 0.40, 4.2), p(0, 0.40, 4.8), 0.13, 12, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
        far.cylinder(p(0, 0.40, 4.8), p(0, 0.40, 6.9), 0.085, 12, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
        near.cylinder(p(0, 0.40, 6.9), p(0, 0.40, 7.0), 0.10, 12,
                Atlas.DARKMETAL, Atlas.BLACK);
        // tourelleau du chef
        near.cylinder(p(-0.75, 0.74, -0.6), p(-0.75, 0.92, -0.6), 0.36, 14, Atlas.CAMO, Atlas.CAMO);
        near.box(-0.95, 0.92, -0.75, -0.55, 0.96, -0.40, new float[][]{Atlas.CAMO});
        // viseur
        near.box(-0.88, 0.92, -0.25, -0.62, 1.20, 0.02, new float[][]{Atlas.CAMO});
        near.box(-0.80, 1.06, 0.02, -0.68, 1.16, 0.04, new float[][]{Atlas.LENS});
        near.box(0.68, 0.74, 0.55, 1.02, 1.00, 0.98, new float[][]{Atlas.CAMO});
        near.box(0.72, 0.80, 0.98, 0.98, 0.95, 1.00, new float[][]{Atlas.LENS});
        near.rod(-0.75, 1.05, -0.5, -0.75, 1.05, 0.5, 0.025, Atlas.DARKMETAL);
        // lance-pots fumigènes
        for (int s : new int[]{1, -1}) {
            for (int i = 0; i < 4; i++) {
                near.cylinder(p(s * 1.40, 0.35 + i * 0.09, 0.55), p(s * 1.62, 0.45 + i * 0.09, 0.70),
                        0.04, 6, Atlas.DARKMETAL, Atlas.BLACK);
            }
        }
        // panier arrière de tourelle et antennes
        near.box(-1.30, 0.14, -2.62, 1.30, 0.42, -2.30, Atlas.GRILLE,
                Atlas.GRILLE, Atlas.GRILLE, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL);
        near.box(-1.30, 0.42, -2.62, 1.30, 0.45, -2.30, new float[][]{Atlas.DARKMETAL});
        for (int s : new int[]{1, -1}) {
            near.rod(s * 1.1, 0.74, -1.95, s * 1.25, 2.60, -2.30, 0.012, Atlas.BLACK);
        }
        far.pop();
        near.pop();
        // The travel lock sits at gz = -3.35 in the tank frame, under the turned barrel. Its
        // cradle top at gy - 0.08 = 1.72 lies just under the barrel axis, which is the 0.40 barrel
        // height in the turret plus the 1.40 turret base.
        if (transport) {
            // béquille de canon pour le transport
            double gy = 1.40 + 0.40, gz = -3.35;
            for (int s : new int[]{1, -1}) {
                near.rod(s * 0.40, 1.40, gz, s * 0.12, gy - 0.10, gz, 0.035, Atlas.MIL_OLIVE);
            }
            near.box(-0.16, gy - 0.16, gz - 0.06, 0.16, gy - 0.08, gz + 0.06, new float[][]{Atlas.MIL_OLIVE});
        }
        // After this pop, the remaining parts are placed in the flat's frame, which is why zc is
        // added explicitly.
        far.pop();
        near.pop();
        // cales de chenilles et chaînes d'arrimage, dans le repère du plat
        for (int s : new int[]{1, -1}) {
            // The chocks are triangles in (z, y), 0.30 m long and 0.22 m high. d points away from
            // the tank, so the front chock at zc + 3.70 and the rear one at zc - 3.84 both lean
            // against the track ends.
            for (double[] c : new double[][]{{zc + 3.70, 1.0}, {zc - 3.84, -1.0}}) {
                double z = c[0], d = c[1];
                near.extrudeX(zy(z, y0, z + d * 0.30, y0, z + d * 0.02, y0 + 0.22),
                        Math.min(s * 1.25, s * 1.68), Math.max(s * 1.25, s * 1.68),
                        Atlas.YELLOW, Atlas.YELLOW);
            }
            // Each chain runs from the deck at zc + 5 or zc - 6 on the outer edge up to the track
            // top at 0.62. The start z adds zc to the offset, while the end z already includes zc.
            for (double[] c : new double[][]{{zc + 3.5, 5.0}, {zc - 3.6, -6.0}}) {
                near.rod(s * 1.70, y0 + 0.02, zc + c[1], s * 1.15, y0 + 0.62, c[0], 0.018, Atlas.METAL);
            }
        }
    }

    /** Blindé à huit roues : caisse, tourelle à canon court ; en transport la tourelle est tournée vers l'arrière. */
    static void apc(MeshBuilder far, MeshBuilder near, double y0, double zc, boolean transport) {
        // This uses the same two-level frame pattern as tank: the vehicle frame on both builders
        // here, then a turret frame later. Four pops at the end balance them.
        far.push().translate(0, y0, zc);
        near.push().translate(0, y0, zc);
        // roues : pneu, jante, moyeu
        for (double z : new double[]{-2.75, -1.35, 0.85, 2.25}) {
            for (int s : new int[]{1, -1}) {
                far.cylX(s * 1.30, 0.56, z, 0.56, 0.42, 18, Atlas.TIRE, Atlas.RUBBER);
                near.cylX(s * 1.30, 0.56, z, 0.30, 0.46, 12, Atlas.DARKMETAL, Atlas.MIL_OLIVE);
                near.cylX(s * 1.30, 0.56, z, 0.10, 0.52, 8, Atlas.DARKMETAL, Atlas.DARKMETAL);
            }
        }
        // caisse : ventre en V puis flancs rentrants
        double[][] b0 = {{0.95, -3.75}, {0.95, 3.40}, {-0.95, 3.40}, {-0.95, -3.75}},
                b1 = {{1.48, -3.88}, {1.48, 3.95}, {-1.48, 3.95}, {-1.48, -3.88}},
                b2 = {{1.24, -3.78}, {1.24, 2.30}, {-1.24, 2.30}, {-1.24, -3.78}};
        // The lower hull flares from the narrow V-bottom b0 to the widest ring b1 and is capped
        // top and bottom. The upper hull then tapers from b1 to b2, which stops short at z = 2.30
        // and so leaves a sloped front.
        loft(far, b0, 0.45, b1, 1.08, Atlas.CAMO, Atlas.CAMO, true, false);
        loft(far, b1, 1.08, b2, 2.08, Atlas.CAMO, Atlas.CAMO, false, false);
        // garde-boue au-dessus des roues
        for (int s : new int[]{1, -1}) {
            for (double[] zz : new double[][]{{-3.35, -0.75}, {0.25, 2.85}}) {
                near.box(Math.min(s * 1.48, s * 1.56), 1.08, zz[0], Math.max(s * 1.48, s * 1.56), 1.13, zz[1],
                        new float[][]{Atlas.CAMO});
            }
        }
        // plaque avant, porte arrière et phares
        near.box(-1.20, 1.40, 3.40, 1.20, 1.46, 3.92, new float[][]{Atlas.CAMO});
        near.box(-1.10, 0.70, -3.92, 1.10, 1.90, -3.86, new float[][]{Atlas.CAMO});
        for (int s : new int[]{1, -1}) {
            near.box(Math.min(s * 0.85, s * 1.15), 1.05, 3.92, Math.max(s * 0.85, s * 1.15), 1.15, 3.96,
                    new float[][]{Atlas.LENS});
        }
        // trappe du pilote et épiscopes
        near.cylY(-0.70, 2.09, 1.60, 0.28, 0.05, 12, Atlas.CAMO, Atlas.CAMO);
        for (double x : new double[]{-0.9, -0.7, -0.5}) {
            near.box(x - 0.05, 2.06, 2.05, x + 0.05, 2.14, 2.12, new float[][]{Atlas.LENS});
        }
        // trappes de toit arrière
        for (double z : new double[]{-2.8, -2.0}) {
            near.box(-0.50, 2.08, z, 0.50, 2.12, z + 0.60, new float[][]{Atlas.CAMO});
        }
        // antennes
        for (int s : new int[]{1, -1}) {
            near.rod(s * 1.05, 2.08, -3.4, s * 1.15, 4.00, -3.70, 0.012, Atlas.BLACK);
        }
        // tourelle
        for (MeshBuilder mb : new MeshBuilder[]{far, near}) {
            mb.push().translate(0.15, 2.08, -0.4);
            if (transport) {
                mb.rotY(180);
            }
        }
        double[][] tb = {{0.80, -0.90}, {0.80, 0.55}, {0.45, 0.85}, {-0.45, 0.85},
                {-0.80, 0.55}, {-0.80, -0.90}}, tt = {{0.66, -0.78}, {0.66, 0.40},
                {0.36, 0.62}, {-0.36, 0.62}, {-0.66, 0.40}, {-0.66, -0.78}};
        loft(far, tb, 0.00, tt, 0.52, Atlas.CAMO, Atlas.CAMO, false, false);
        far.cylinder(p(0, 0.26, 0.70), p(0, 0.26, 2.90), 0.045, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
        near.cylinder(p(0, 0.26, 1.20), p(0, 0.26, 1.70), 0.070, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
        near.cylinder(p(0, 0.26, 2.90), p(0, 0.26, 3.05), 0.070, 10, Atlas.DARKMETAL, Atlas.BLACK);
        // lance-missile latéral
        near.box(0.82, 0.12, -0.60, 1.02, 0.36, 0.70, new float[][]{Atlas.MIL_OLIVE});
        near.cylinder(p(0.92, 0.24, 0.70), p(0.92, 0.24, 0.72), 0.09, 10, Atlas.DARKMETAL, Atlas.BLACK);
        // viseur
        near.box(-0.55, 0.52, -0.20, -0.25, 0.75, 0.15, new float[][]{Atlas.CAMO});
        near.box(-0.50, 0.58, 0.15, -0.30, 0.70, 0.17, new float[][]{Atlas.LENS});
        // lance-pots fumigènes
        for (int s : new int[]{1, -1}) {
            for (int i = 0; i < 3; i++) {
                near.cylinder(p(s * 0.62, 0.22 + i * 0.08, 0.30), p(s * 0.80, 0.30 + i * 0.08, 0.42),
                        0.035, 6, Atlas.DARKMETAL, Atlas.BLACK);
            }
        }
        // The first pair of pops closes the turret frame and the second closes the vehicle frame.
        far.pop();
        near.pop();
        far.pop();
        near.pop();
        // cales de roues, dans le repère du plat
        for (int s : new int[]{1, -1}) {
            for (double z : new double[]{-2.75, -1.35, 0.85, 2.25}) {
                for (int d : new int[]{-1, 1}) {
                    near.extrudeX(zy(zc + z + d * 0.50, y0, zc + z + d * 0.78, y0,
                            zc + z + d * 0.52, y0 + 0.20), Math.min(s * 1.12, s * 1.48),
                            Math.max(s * 1.12, s * 1.48), Atlas.YELLOW, Atlas.YELLOW);
                }
            }
        }
    }

    /** Chargement de rails : piles de traverses, rails longs, bois de calage et tubes. */
    static void railsLoad(MeshBuilder far, MeshBuilder near, double y0) {
        // piles de traverses à l'avant
        for (int layer = 0; layer < 3; layer++) {
            // Three layers of two groups of four sleepers give 24 pieces. Layers step 0.23 m, so
            // 0.21 m sleepers leave 0.02 m gaps.
            for (double z0 : new double[]{-7.0, -4.6}) {
                for (int i = 0; i < 4; i++) {
                    double z = z0 + i * 0.55, y = y0 + layer * 0.23;
                    far.box(-1.25, y, z, 1.25, y + 0.21, z + 0.30, new float[][]{Atlas.STEP});
                }
            }
        }
        // rails longs sur deux lits
        for (int layer = 0; layer < 2; layer++) {
            // There are two beds of six rails, 0.40 m apart across x from -1.0 to 1.0, each bed
            // 0.17 m above the last.
            for (int i = 0; i < 6; i++) {
                double x = -1.0 + i * 0.40, y = y0 + 0.06 + layer * 0.17;
                far.box(x - 0.07, y, -1.6, x + 0.07, y + 0.16, 7.4, Atlas.METAL, Atlas.METAL,
                        Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.METAL, Atlas.METAL);
            }
        }
        // Dunnage strips are laid at z = -1.2, 1.4, 4.0 and 6.6 under the rails.
        for (int i = 0; i < 4; i++) {
            far.box(-1.30, y0, -1.2 + i * 2.6, 1.30, y0 + 0.06, -1.05 + i * 2.6, new float[][]{Atlas.WOOD});
        }
        // tubes en travers au bout du plat
        for (int row = 0; row < 2; row++) {
            // The second row is shifted half a pitch (0.24 m). Its last tube would fall at x =
            // 1.44, beyond 1.25, so it is skipped: 6 tubes in the first row and 5 in the second.
            for (int i = 0; i < 6; i++) {
                double x = -1.2 + i * 0.48 + (row % 2) * 0.24;
                if (x > 1.25) {
                    continue;
                }
                near.cylX(x, y0 + 0.10 + row * 0.18, 7.35, 0.11, 0.44, 8, Atlas.GRAIN, Atlas.GRAIN);
            }
        }
        near.box(-0.30, y0, 6.4, 0.30, y0 + 0.8, 6.8, new float[][]{Atlas.MIL_OLIVE});
        near.box(0.60, y0, 6.3, 1.10, y0 + 0.5, 6.9, new float[][]{Atlas.MIL_OLIVE});
    }

    /** Panneau de voie : traverses et deux files de rails. */
    static void trackPanel(MeshBuilder mb, double y, double z0, double len) {
        // Sleepers run every 0.60 m, starting 0.30 m in and stopping 0.20 m before the end. A
        // length of 8.5 gives 14 sleepers and a length of 4.8 gives 8.
        for (double z = z0 + 0.30; z < z0 + len - 0.20; z += 0.60) {
            mb.box(-1.25, y, z - 0.13, 1.25, y + 0.18, z + 0.13, new float[][]{Atlas.STEP});
        }
        // The two rails sit on the sleeper tops at x = ±0.75 and run the full length.
        for (int s : new int[]{1, -1}) {
            mb.box(s * 0.75 - 0.04, y + 0.18, z0, s * 0.75 + 0.04, y + 0.33, z0 + len,
                    Atlas.METAL, Atlas.METAL, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.METAL, Atlas.METAL);
        }
    }

    /** Matériaux de voie : traverses, rails, big-bags. */
    static void materials(MeshBuilder far, MeshBuilder near, double y0) {
        // pile de traverses à l'avant
        for (int layer = 0; layer < 4; layer++) {
            // Four layers of five sleepers stack from z = -7.20, 0.22 m per layer.
            for (int i = 0; i < 5; i++) {
                far.box(-1.25, y0 + 0.05 + layer * 0.22, -7.20 + i * 0.55,
                        1.25, y0 + 0.25 + layer * 0.22, -6.92 + i * 0.55, new float[][]{Atlas.STEP});
            }
        }
        for (int i = 0; i < 4; i++) {
            near.box(-1.30, y0, -7.30 + i * 0.70, 1.30, y0 + 0.05, -7.20 + i * 0.70, new float[][]{Atlas.WOOD});
        }

        // rails en pyramide, bois de calage et sangles
        for (int layer = 0; layer < 3; layer++) {
            // Rails form a pyramid of 7, 6 and 5. Each layer is shifted half a pitch, so the first
            // rail moves from x = -0.96 to -0.80 and then -0.64, resting in the gaps below.
            for (int i = 0; i < 7 - layer; i++) {
                double x = -0.96 + (i + layer * 0.5) * 0.32, y = y0 + 0.10 + layer * 0.15;
                far.box(x - 0.06, y, -4.0, x + 0.06, y + 0.15, 3.6, Atlas.METAL, Atlas.METAL,
                        Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.METAL, Atlas.METAL);
            }
        }
        // At three stations, a timber under the rails pairs with a strap rod across the top.
        for (double z : new double[]{-3.0, 0.0, 3.0}) {
            near.box(-1.32, y0, z - 0.06, 1.32, y0 + 0.10, z + 0.06, new float[][]{Atlas.WOOD});
            near.rod(-1.0, y0 + 0.55, z, 1.0, y0 + 0.55, z, 0.02, Atlas.YELLOW);
        }
        // big-bags à l'arrière
        for (double z : new double[]{4.5, 6.3}) {
            // There are four bags: two z stations times x = ±0.62. Each has a lid plate and two
            // lifting loops.
            for (int s : new int[]{1, -1}) {
                far.box(s * 0.62 - 0.55, y0, z - 0.55, s * 0.62 + 0.55, y0 + 1.0, z + 0.55,
                        new float[][]{Atlas.GRAIN});
                near.box(s * 0.62 - 0.45, y0 + 1.0, z - 0.45, s * 0.62 + 0.45, y0 + 1.06, z + 0.45,
                        new float[][]{Atlas.STEP});
                for (int c : new int[]{-1, 1}) {
                    near.rod(s * 0.62 + c * 0.40, y0 + 1.0, z, s * 0.62 + c * 0.25, y0 + 1.25, z,
                            0.02, Atlas.WOOD); // anses
                }
            }
        }
    }

    /** Portique de pose de voie : panneaux empilés, portique à flèche en porte-à-faux, panneau suspendu. */
    static void gantry(CarModel.Kit k, MeshBuilder far, MeshBuilder near, double y0) {
        // chemins de roulement du portique
        for (int s : new int[]{1, -1}) {
            // The runway beams run beyond both deck ends, to ±7.6.
            far.box(Math.min(s * 1.28, s * 1.42), y0, -7.6, Math.max(s * 1.28, s * 1.42), y0 + 0.28, 7.6,
                    new float[][]{Atlas.WORK_YELLOW});
        }
        // panneaux de voie empilés
        for (int layer = 0; layer < 3; layer++) {
            // Three panels are stacked 0.36 m apart, each covering z from -7.0 to 1.5.
            trackPanel(far, y0 + 0.02 + layer * 0.36, -7.0, 8.5);
        }
        // zc is the portal's position along the flat, and top is the absolute height of the boom's
        // underside, not an offset from y0.
        double zc = 4.4, top = 4.75;
        // jambes du portique et chariots
        for (int s : new int[]{1, -1}) {
            for (double dz : new double[]{-0.55, 0.55}) {
                far.cylinder(p(s * 1.36, y0 + 0.28, zc + dz), p(s * 1.36, top, zc + dz), 0.10, 8,
                        Atlas.WORK_YELLOW, Atlas.WORK_YELLOW);
                near.box(Math.min(s * 1.25, s * 1.47), y0 + 0.28, zc + dz - 0.18,
                        Math.max(s * 1.25, s * 1.47), y0 + 0.52, zc + dz + 0.18,
                        new float[][]{Atlas.DARKMETAL});
            }
        }
        // croisillons et poutres de flèche
        for (int s : new int[]{1, -1}) {
            // Two crossed rods brace each side between the portal legs.
            near.rod(s * 1.36, y0 + 0.50, zc - 0.55, s * 1.36, top - 0.30, zc + 0.55, 0.05, Atlas.WORK_YELLOW);
            near.rod(s * 1.36, y0 + 0.50, zc + 0.55, s * 1.36, top - 0.30, zc - 0.55, 0.05, Atlas.WORK_YELLOW);
            // The boom beams run from the portal to z = 10.8, past the deck end at 7.9, so the
            // boom is cantilevered.
            far.box(s * 1.36 - 0.12, top - 0.05, zc - 0.70, s * 1.36 + 0.12, top + 0.28, 10.8,
                    new float[][]{Atlas.WORK_YELLOW});
        }
        // traverses de tête et de bout de flèche
        far.box(-1.50, top - 0.05, zc - 0.70, 1.50, top + 0.28, zc + 0.70, Atlas.WORK_YELLOW,
                Atlas.WORK_YELLOW, Atlas.HAZARD, Atlas.HAZARD, Atlas.WORK_YELLOW, Atlas.WORK_YELLOW);
        far.box(-1.50, top - 0.05, 10.5, 1.50, top + 0.28, 10.8, Atlas.WORK_YELLOW, Atlas.WORK_YELLOW,
                Atlas.HAZARD, Atlas.HAZARD, Atlas.WORK_YELLOW, Atlas.WORK_YELLOW);
        // chariot de levage, câbles et palonnier portant un panneau de voie
        double zt = 9.4, yp = 1.55;
        near.box(-1.30, top + 0.28, zt - 0.60, 1.30, top + 0.55, zt + 0.60, new float[][]{Atlas.DARKMETAL});
        for (int s : new int[]{1, -1}) {
            for (double dz : new double[]{-0.5, 0.5}) {
                // Cables run from the trolley down to the spreader, and their z spread grows by
                // 3.2, so ±0.5 becomes ±1.6, matching the spreader's cross-bars.
                near.rod(s * 0.90, top - 0.05, zt + dz, s * 0.12, yp + 0.62, zt + dz * 3.2, 0.015, Atlas.BLACK);
            }
        }
        near.box(-0.14, yp + 0.50, zt - 2.00, 0.14, yp + 0.64, zt + 2.00, new float[][]{Atlas.WORK_YELLOW});
        for (double dz : new double[]{-1.6, 1.6}) {
            near.box(-1.00, yp + 0.46, zt + dz - 0.08, 1.00, yp + 0.56, zt + dz + 0.08, new float[][]{Atlas.WORK_YELLOW});
        }
        for (int s : new int[]{1, -1}) {
            for (double dz : new double[]{-1.6, 1.6}) {
                near.rod(s * 0.75, yp + 0.46, zt + dz, s * 0.75, yp + 0.33, zt + dz, 0.03, Atlas.DARKMETAL);
            }
        }
        // The hanging panel is centred on the trolley: it starts 2.4 m before zt and is 4.8 m
        // long.
        trackPanel(far, yp, zt - 2.4, 4.8);
        // cabine du conducteur
        far.box(0.55, top - 1.35, zc - 0.55, 1.25, top - 0.05, zc + 0.35,
                Atlas.WORK_YELLOW, Atlas.WORK_YELLOW, Atlas.LENS, Atlas.WORK_YELLOW, Atlas.LENS, Atlas.LENS);
        near.box(0.60, top - 1.40, zc - 0.60, 1.30, top - 1.35, zc + 0.40, new float[][]{Atlas.DARKMETAL});
        // groupe moteur sur le portique
        near.box(-1.20, top + 0.28, zc - 0.60, -0.30, top + 0.95, zc + 0.30,
                Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
        // gyrophares
        for (int s : new int[]{1, -1}) {
            // Each beacon gets its own builder, and the glow flag is set on the object that k.add
            // returns.
            MeshBuilder bc = new MeshBuilder();
            bc.cylY(s * 1.36, top + 0.38, zc, 0.09, 0.18, 10, Atlas.BEACON, Atlas.BEACON);
            k.add(bc).glow = true;
        }
        // garde-corps de la flèche
        for (int s : new int[]{1, -1}) {
            near.rod(s * 1.45, top + 0.28, zc - 0.70, s * 1.45, top + 0.28, 10.8, 0.02, Atlas.YELLOW);
            // Railing posts are spaced 1.6 m apart from 3.7, giving 5 posts up to 10.1 on each
            // side.
            for (double z = zc - 0.70; z <= 10.8; z += 1.6) {
                near.rod(s * 1.45, top + 0.28, z, s * 1.45, top + 0.95, z, 0.015, Atlas.YELLOW);
            }
            near.rod(s * 1.45, top + 0.95, zc - 0.70, s * 1.45, top + 0.95, 10.8, 0.015, Atlas.YELLOW);
        }
        near.box(-1.20, top + 0.27, zc + 0.75, 1.20, top + 0.29, 10.4, new float[][]{Atlas.WALKWAY});
        // échelons le long d'une jambe
        for (double y = y0 + 0.60; y < top; y += 0.30) {
            near.rod(-1.36, y, zc - 0.55, -1.36, y, zc - 0.25, 0.015, Atlas.DARKMETAL);
        }
    }

    // --- Plat porte-conteneurs -------------------------------------------------

    /**
     * Plat porte-conteneurs. 0 = deux conteneurs (un haut), 1 = conteneur +
     * conteneur-citerne, autre = trois conteneurs.
     */
    static CarModel containerFlat(int variant) {
        // The value 7.1 matches the pivot bolsters at ±7.1 below. The 0.46 matches the BogieSpec.
        CarModel model = new CarModel(7.1F, 0.46F);
        CarModel.Kit k = new CarModel.Kit(model);
        MeshBuilder far = k.body(0), near = k.body(1);
        far.box(-0.28, 0.85, -9.5, 0.28, 1.25, 9.5,
                new float[][]{Atlas.FRAME}); // poutre centrale
        // Each side sill is an I-section: top and bottom flanges from |x| 1.18 to 1.30, joined by
        // a thin web from 1.24 to 1.255.
        for (int side : new int[]{1, -1}) {
            double xo = side * 1.30, xw = side * 1.24, xi = side * 1.18;
            far.box(Math.min(xi, xo), 1.20, -9.5, Math.max(xi, xo), 1.25, 9.5,
                    new float[][]{Atlas.FRAME}); // semelle haute
            far.box(Math.min(xw, side * 1.255), 0.98, -9.5, Math.max(xw, side * 1.255),
                    1.20, 9.5, new float[][]{Atlas.FRAME}); // âme
            far.box(Math.min(xi, xo), 0.94, -9.5, Math.max(xi, xo), 0.98,
                    9.5, new float[][]{Atlas.FRAME}); // semelle basse
        }
        // Crossbeams are spaced 1.2 m apart from -8.4 to 8.4, which makes 15. The 8.41 bound
        // absorbs rounding.
        for (double z = -8.4; z <= 8.41; z += 1.2) {
            near.box(-1.24, 1.08, z - 0.06, 1.24, 1.22, z + 0.06,
                    new float[][]{Atlas.FRAME}); // traverses
        }
        for (double z : new double[]{-7.1, 7.1}) {
            far.box(-1.30, 0.95, z - 0.25, 1.30, 1.25, z + 0.25,
                    new float[][]{Atlas.FRAME}); // traverses de pivot
        }
        // réservoir de frein
        near.cylZ(0.55, 0.85, -2.0, 0.17, 0.45, 12, Atlas.DARKMETAL, Atlas.DARKMETAL);
        near.box(0.20, 0.90, -2.12, 0.58, 0.97, -1.88, new float[][]{Atlas.DARKMETAL});
        // volant de frein à main
        near.cylX(1.32, 1.55, 9.35, 0.22, 0.03, 16, Atlas.RED, Atlas.RED);
        near.rod(1.30, 1.55, 9.35, 1.0, 1.0, 9.35, 0.02, Atlas.DARKMETAL);
        // marchepieds, mains montoires, boîtiers et feux arrière
        for (int end : new int[]{1, -1}) {
            for (int side : new int[]{1, -1}) {
                near.box(Math.min(side * 1.05, side * 1.42), 0.55, Math.min(end * 9.05, end * 9.45),
                        Math.max(side * 1.05, side * 1.42), 0.60, Math.max(end * 9.05, end * 9.45),
                        new float[][]{Atlas.STEP});
                near.rod(side * 1.4, 0.58, end * 9.1, side * 1.4, 1.25, end * 9.1, 0.015, Atlas.YELLOW);
                near.box(Math.min(side * 0.92, side * 1.18), 0.97, Math.min(end * 9.5, end * 9.62),
                        Math.max(side * 0.92, side * 1.18), 1.23, Math.max(end * 9.5, end * 9.62),
                        new float[][]{Atlas.DARKMETAL});
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(side * 0.95, side * 1.15), 1.0, Math.min(end * 9.62, end * 9.65),
                        Math.max(side * 0.95, side * 1.15), 1.2, Math.max(end * 9.62, end * 9.65),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
        }
        // Container spans along z: -9.28..2.91 is a 12.19 m box, and the others are 6.06 m, with
        // gaps of 0.19 to 0.26 m. Only variant 0's long box is 2.90 m tall; the rest are 2.59 m.
        switch (variant) {
            case 0:
                iso(far, near, -9.28, 2.91, 2.90, Atlas.CTN_A_SIDE, Atlas.CTN_A_DOOR, Atlas.CTN_A_END, true);
                iso(far, near, 3.17, 9.23, 2.59, Atlas.CTN_C_SIDE, Atlas.CTN_C_DOOR, Atlas.CTN_C_END, false);
                break;
            case 1:
                iso(far, near, -9.28, 2.91, 2.59, Atlas.CTN_B_SIDE, Atlas.CTN_B_DOOR, Atlas.CTN_B_END, true);
                isoTank(far, near, 3.17, 9.23);
                break;
            default:
                iso(far, near, -9.28, -3.22, 2.59, Atlas.CTN_D_SIDE, Atlas.CTN_D_DOOR, Atlas.CTN_D_END, false);
                iso(far, near, -3.03, 3.03, 2.59, Atlas.CTN_E_SIDE, Atlas.CTN_E_DOOR, Atlas.CTN_E_END, true);
                iso(far, near, 3.17, 9.23, 2.59, Atlas.CTN_C_SIDE, Atlas.CTN_C_DOOR, Atlas.CTN_C_END, false);
        }
        // Unlike the military flat, this call passes false as its last argument.
        CarModels.buffersAndCoupling(far, near, 9.55, 9.8, false);
        // This bogie setup is the same as the military flat's, including wheelsets at ±0.9.
        CarModels.BogieSpec bs = new CarModels.BogieSpec(0.46F, 1.8F, 0.82F, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1}) {
            for (float z : new float[]{-0.9f, 0.9f}) {
                k.wheelset(ws, wf, b, bs.r(), z);
            }
        }
        return k.finish(bFar, bNear);
    }

    /** Conteneur ISO de z0 à z1, hauteur {@code h} : caisse, pièces de coin, ferrures de porte. */
    static void iso(MeshBuilder far, MeshBuilder near, double z0, double z1, double h, float[] side,
            float[] door, float[] end, boolean doorsBack) {
        // The container floor at 1.31 sits just above the sill tops at 1.25. The width is 2 × 1.22
        // = 2.44 m.
        double y0 = 1.31, y1 = y0 + h, x = 1.22;
        // doorsBack swaps which z end receives the door texture. When it is set, the door hardware
        // below is placed at z0; otherwise it goes to z1.
        far.box(-x, y0, z0, x, y1, z1, Atlas.DARKMETAL, Atlas.CTN_ROOF, doorsBack ? end : door,
                doorsBack ? door : end, side, side);
        // pièces de coin
        for (double cz : new double[]{z0, z1}) {
            for (int sx : new int[]{-1, 1}) {
                for (double cy : new double[]{y0, y1}) {
                    // Each corner casting is pulled 0.09 m inward along z and 0.06 m along y, so
                    // it sits within the corner instead of straddling it.
                    double fz = cz == z0 ? 0.09 : -0.09, fy = cy == y0 ? 0.06 : -0.06;
                    near.boxC(sx * (x - 0.08), cy + fy, cz + fz, 0.18, 0.13, 0.19,
                            new float[][]{Atlas.DARKMETAL});
                }
            }
        }
        // crémones, poignées et gonds du côté des portes
        {
            // The hardware sits 0.02 m outside the door face.
            double zd = doorsBack ? z0 - 0.02 : z1 + 0.02;
            // Four locking bars sit at x = ±0.35 and ±0.85. Each has a handle shifted 0.08 m
            // toward the centre, 1.00 m up, and a keeper at top and bottom.
            for (double bx : new double[]{-0.85, -0.35, 0.35, 0.85}) {
                near.rod(bx, y0 + 0.14, zd, bx, y1 - 0.14, zd, 0.022, Atlas.METAL);
                near.boxC(bx + (bx < 0 ? 0.08 : -0.08), y0 + 1.00, zd, 0.14, 0.05, 0.04,
                        new float[][]{Atlas.METAL});
                for (double cy : new double[]{y0 + 0.14, y1 - 0.14}) {
                    near.boxC(bx, cy, zd, 0.07, 0.08, 0.05, new float[][]{Atlas.DARKMETAL});
                }
            }
            // Hinges are placed at three heights on both outer edges (x = ±1.17).
            for (double cy : new double[]{y0 + 0.40, y0 + h / 2, y1 - 0.40}) {
                for (int sx : new int[]{-1, 1}) {
                    near.boxC(sx * 1.17, cy, zd, 0.08, 0.10, 0.05, new float[][]{Atlas.DARKMETAL});
                }
            }
        }
    }

    /** Conteneur-citerne de z0 à z1 : cadre, virole à fonds coniques, passerelle et trou d'homme. */
    static void isoTank(MeshBuilder far, MeshBuilder near, double z0, double z1) {
        // The tank frame matches the container's footprint (x = ±1.22, floor at 1.31) and stands
        // 3.9 m high. zc and yc are its centre.
        double y0 = 1.31, y1 = 3.9, x = 1.22, zc = (z0 + z1) / 2, yc = (y0 + y1) / 2;
        // cadre : montants et longerons
        for (int sx : new int[]{-1, 1}) {
            for (double cz : new double[]{z0 + 0.08, z1 - 0.08}) {
                far.boxC(sx * (x - 0.08), yc, cz, 0.16, y1 - y0, 0.16, new float[][]{Atlas.DARKMETAL});
            }
            for (double cy : new double[]{y0 + 0.08, y1 - 0.08}) {
                far.box(sx > 0 ? x - 0.14 : -x, cy - 0.08, z0, sx > 0 ? x : -x + 0.14, cy + 0.08, z1, new float[][]{Atlas.DARKMETAL});
            }
        }
        for (double cz : new double[]{z0 + 0.08, z1 - 0.08}) {
            for (double cy : new double[]{y0 + 0.08, y1 - 0.08}) {
                far.boxC(0.0, cy, cz, 2.44, 0.16, 0.16, new float[][]{Atlas.DARKMETAL});
            }
        }
        // virole et fonds
        far.cylinder(p(0, yc, z0 + 0.55), p(0, yc, z1 - 0.55), 1.12, 24, Atlas.TANKC, null);
        far.cone(p(0, yc, z1 - 0.55), p(0, yc, z1 - 0.3), 1.12, 0.75, 24, Atlas.TANKC, null, Atlas.TANKC);
        far.cone(p(0, yc, z0 + 0.55), p(0, yc, z0 + 0.3), 1.12, 0.75, 24, Atlas.TANKC, null, Atlas.TANKC);
        near.box(-0.35, y1 - 0.06, z0 + 0.3, 0.35, y1 - 0.02, z1 - 0.3, new float[][]{Atlas.WALKWAY});
        // The manway sits at yc + 1.14, just above the shell's top at yc + 1.12. Here yc = 2.605.
        near.cylY(0, yc + 1.14, zc, 0.25, 0.10, 12, Atlas.METAL, Atlas.METAL);
        for (int sx : new int[]{-1, 1}) { // plaques orange de flanc
            near.boxC(sx * 1.125, yc, zc, 0.02, 0.30, 0.40, new float[][]{Atlas.ORANGE});
        }
    }

    // --- Intérieur des wagons blindés ------------------------------------------

    static void armoredInterior(MeshBuilder in, MeshBuilder glowIn, boolean command) {
        // The interior liner is picked by variant, and its ceiling height top equals the liner's
        // roof point: 3.04 for command and 2.47 for troop.
        CarModels.Profile liner = command ? CMD_LINER : AC_LINER;
        // e = 9.54 places the inner end walls 0.06 m inside AC_END, and f = 1.1 is the floor
        // height.
        double e = 9.54, f = 1.1;
        double top = command ? 3.04 : 2.47;
        // The end function returns the constant e, so the liner ends are flat.
        CarModels.shell(in, liner, (x, y) -> e, Atlas.ARM_WALL, f, 3.05, Atlas.CEILING, -AC_END, AC_END, true, (f + top) / 2);
        for (int end : new int[]{1, -1}) {
            // Interior end walls face -end, toward the inside of the car. armoredCar builds its
            // outer end walls with +end.
            CarModels.endWall(in, liner, end * e, -end, Atlas.ARM_END);
        }
        in.box(-1.43, f - 0.04, -e, 1.43, f, e, null, Atlas.WALKWAY, null, null, null, null);
        // Four ceiling lights sit at z = -7.5, -2.5, 2.5 and 7.5, 0.03 m below the ceiling, with
        // the normal pointing down.
        for (double z = -7.5; z <= 7.51; z += 5.0) { // plafonniers
            glowIn.quad(p(-0.25, top - 0.03, z - 0.6), p(0.25, top - 0.03, z - 0.6),
                    p(0.25, top - 0.03, z + 0.6), p(-0.25, top - 0.03, z + 0.6),
                    uv(Atlas.LIGHT_CEIL, 0, 1), uv(Atlas.LIGHT_CEIL, 1, 1),
                    uv(Atlas.LIGHT_CEIL, 1, 0), uv(Atlas.LIGHT_CEIL, 0, 0), 0, -1, 0);
        }
        if (!command) {
            // Troop benches form two pairs of seats per side, each a box topped with a leather
            // cushion.
            for (int s : new int[]{1, -1}) { // banquettes de troupe
                for (double[] zz : new double[][]{{-8.20, -5.80}, {1.40, 2.60}}) {
                    in.box(Math.min(s * 0.8, s * 1.4), f, zz[0], Math.max(s * 0.8, s * 1.4), f + 0.42, zz[1], new float[][]{Atlas.MIL_OLIVE});
                    in.box(Math.min(s * 0.82, s * 1.4), f + 0.42, zz[0], Math.max(s * 0.82, s * 1.4), f + 0.48, zz[1], new float[][]{Atlas.LEATHER});
                }
            }
            for (double z : new double[]{-2.5, -1.7, 3.3, 4.1}) { // caisses
                in.box(-1.35, f, z - 0.30, -0.85, f + 0.40, z + 0.30, new float[][]{Atlas.MIL_OLIVE});
            }
            in.box(0.85, f, -3.6, 1.40, f + 1.1, -2.8, Atlas.DARKMETAL, Atlas.GRILLE, Atlas.DARKMETAL,
                    Atlas.DARKMETAL, Atlas.GRILLE, Atlas.GRILLE);
            for (double z : new double[]{-4.6, 4.8}) { // trappes de toit
                in.cylY(0, top - 0.10, z, 0.75, 0.08, 16, Atlas.DARKMETAL, Atlas.DARKMETAL);
            }
        } else {
            // Five operator desks line the +x wall, leaving a gap around the centre for the side
            // door.
            for (double z : new double[]{-7.0, -5.2, -3.4, 3.4, 5.2}) { // postes opérateurs latéraux
                in.box(0.85, f, z - 0.75, 1.40, f + 0.78, z + 0.75, new float[][]{Atlas.DESK});
                in.box(1.25, f + 0.78, z - 0.7, 1.40, f + 1.75, z + 0.7, new float[][]{Atlas.DARKMETAL});
                glowIn.push();
                // The screen lies at x = 1.245, just inboard of the 1.25 console face, with its
                // normal toward the aisle (-x).
                glowIn.quad(p(1.245, f + 0.95, z - 0.55), p(1.245, f + 0.95, z + 0.55),
                        p(1.245, f + 1.55, z + 0.55), p(1.245, f + 1.55, z - 0.55),
                        uv(Atlas.CAB_SCREEN, 0, 1), uv(Atlas.CAB_SCREEN, 1, 1),
                        uv(Atlas.CAB_SCREEN, 1, 0), uv(Atlas.CAB_SCREEN, 0, 0), -1, 0, 0); // écran
                glowIn.pop();
                in.cylY(0.45, f + 0.23, z, 0.04, 0.46, 8, Atlas.METAL, Atlas.METAL); // pied du siège
                in.box(0.22, f + 0.43, z - 0.24, 0.68, f + 0.52, z + 0.24, new float[][]{Atlas.LEATHER});
                in.box(0.20, f + 0.52, z - 0.26, 0.26, f + 1.10, z + 0.26, new float[][]{Atlas.LEATHER});
            }
            in.box(-1.2, f, -1.20, -0.10, f + 0.85, 1.60, new float[][]{Atlas.DESK}); // table des cartes
            // The map quad lies 0.01 m above the table top and faces up.
            glowIn.quad(p(-1.15, f + 0.86, -1.1), p(-0.15, f + 0.86, -1.1),
                    p(-0.15, f + 0.86, 1.5), p(-1.15, f + 0.86, 1.5),
                    uv(Atlas.METRO_MAP, 0, 1), uv(Atlas.METRO_MAP, 1, 1),
                    uv(Atlas.METRO_MAP, 1, 0), uv(Atlas.METRO_MAP, 0, 0), 0, 1, 0); // carte du réseau
            for (double z : new double[]{6.6, 7.6, 8.4}) { // armoires
                in.box(-1.4, f, z - 0.35, -0.8, f + 1.9, z + 0.35, new float[][]{Atlas.DARKMETAL});
            }
        }
    }

    // --- Locomotive blindée ----------------------------------------------------

    static final CarModels.Profile AL_LINER = new CarModels.Profile(new double[][]{
            {1.40, 1.45}, {1.44, 1.60}, {1.44, 2.20}, {1.42, 2.60}, {1.38, 2.95},
            {1.12, 3.38}, {0.65, 3.62}, {0.00, 3.65}}, 4);
    /**
     * AL_SHELL is the outer half cross-section as (x, y) points, from the sill up to the roof
     * centre at x = 0. AL_LINER sits inside it, about 0.08 m in at the sides.
     */
    static final CarModels.Profile AL_SHELL = new CarModels.Profile(new double[][]{
            {1.40, 1.05}, {1.52, 1.25}, {1.52, 1.90}, {1.50, 2.60}, {1.47, 3.00},
            {1.20, 3.45}, {0.70, 3.72}, {0.00, 3.75}}, 4);

    /** Face d'about blindée : verticale jusqu'à 1,9 m, puis deux pans inclinés vers l'arrière ; chanfreinée sur les côtés. */
    static double armNose(double x, double y) {
        // Returns the z of the front face at (x, y). It is vertical at AL_END up to 1.90, recedes
        // 0.75 m by 3.00, then another 0.60 m by 3.75. The segments meet exactly: for example, y =
        // 2.45 gives 9.0 - 0.75 × 0.55 / 1.10 = 8.625, and y = 3.75 gives 7.65.
        final double zb = AL_END;
        double z;
        if (y < 1.90) {
            z = zb;
        } else if (y < 3.00) {
            z = zb - 0.75 * (y - 1.90) / 1.10;
        } else {
            z = zb - 0.75 - 0.60 * (y - 3.00) / 0.75;
        }
        // The chamfer fraction is 0 for |x| up to 1.05 and reaches 1 at 1.52, the shell's
        // half-width, where it pulls the face back 0.35 m more.
        double c = CarModels.clamp01((Math.abs(x) - 1.05) / 0.47);
        return z - 0.35 * c; // chanfreins latéraux
    }

    /** Locomotive blindée à deux cabines. */
    static CarModel armoredLoco() {
        // The wheelsets below sit at ±1.5, half the 3.0 given to BogieSpec. The 0.53 matches the
        // BogieSpec's first value.
        CarModel model = new CarModel(6.0F, 0.53F);
        CarModel.Kit k = new CarModel.Kit(model);
        // body(2) and glow(2) receive the cab interiors built by Cabs.cab.
        MeshBuilder far = k.body(0), near = k.body(1), in = k.body(2), glowIn = k.glow(2);
        // The cab spec shares the liner, the shell and armNose with the body. The values 1.52,
        // 1.05, 3.75 and 18 are the shell's half-width, lowest and highest y, as also passed to
        // frontSurface below.
        Cabs.Spec cabSpec = new Cabs.Spec(
                AL_LINER, AL_SHELL, ConceptModels::armNose,
                6.9, AL_END, Atlas.ARM_CAB_WALL, 1.45, 3.2, Atlas.ARM_FRONT_IN, Atlas.CAB_BACK,
                1.45, 7.85, 7.5, new double[]{-0.55, 0.55},
                1.52, 1.05, 3.75, 18);
        // Cabs.cab builds the cab at each end.
        for (int end : new int[]{1, -1}) {
            Cabs.cab(k, in, glowIn, cabSpec, end);
        }
        // caisse et faces d'about
        CarModels.shell(far, AL_SHELL, ConceptModels::armNose, Atlas.ARM_LOCO_SIDE, 0.45, 3.45, Atlas.ARM_ROOF, -AL_END, AL_END, false, 2.3);
        for (int end : new int[]{1, -1}) {
            CarModels.frontSurface(far, AL_SHELL, ConceptModels::armNose, end, Atlas.ARM_FRONT, false, 0,
                    1.52, 1.05, 3.75, 18);
        }
        CarModels.sidePanel(far, 1.52, -8.85, 8.85, 0.45, 1.25, Atlas.ARM_LOCO_SIDE, Atlas.ARM_LOCO_SIDE,
                -AL_END, AL_END, 0.45, 3.45);
        far.box(-1.52, 0.45, -8.85, 1.52, 1.05, -8.8, new float[][]{Atlas.CAMO});
        far.box(-1.52, 0.45, 8.8, 1.52, 1.05, 8.85, new float[][]{Atlas.CAMO});
        far.box(-1.4, 1.04, -8.8, 1.4, 1.06, 8.8, Atlas.UNDER, null, null, null, null, null);
        for (int end : new int[]{1, -1}) {
            // chasse-obstacles en V
            double len = Math.hypot(1.1, 0.35);
            double ang = Math.toDegrees(Math.atan2(0.35, 1.1));
            List<double[]> blade = zy(-0.12, 1.05, 0.05, 1.05, 0.22, 0.30, 0.20, 0.16, 0.08, 0.16,
                    -0.12, 0.45);
            for (int w : new int[]{1, -1}) {
                // The rear end is turned 180° before the translation, so both V blades are built
                // once in the +z frame.
                near.push();
                if (end < 0) {
                    near.rotY(180);
                }
                near.translate(0, 0, 9.1).rotY(w * ang);
                near.extrudeX(blade, w > 0 ? -0.02 : -len, w > 0 ? len : 0.02,
                        Atlas.CAMO, Atlas.CAMO);
                near.pop();
            }
            for (int s : new int[]{1, -1}) {
                // phares, feux et visières
                double x = s * 0.78, y = 1.68;
                CarModels.lampDisc(k, x, y, end * 9.03, end, true, 0.07);
                CarModels.lampDisc(k, s * 0.98, 1.4, end * 9.03, end, false, 0.05);
                near.box(x - 0.24, y + 0.16, Math.min(end * 9.0, end * 9.22),
                        x + 0.24, y + 0.20, Math.max(end * 9.0, end * 9.22),
                        new float[][]{Atlas.CAMO});
                // volets blindés au-dessus des vitres frontales
                double vy = 3.18, vz = armNose(s * 0.62, vy);
                near.push().translate(s * 0.62, vy, end * vz);
                if (end < 0) {
                    near.rotY(180);
                }
                near.rotX(-34.0).box(-0.45, 0, 0, 0.45, 0.04, 0.22, new float[][]{Atlas.CAMO});
                near.pop();
                // mains montoires et marchepied d'accès
                for (double z : new double[]{5.7, 6.3}) {
                    near.rod(s * 1.56, 1.3, end * z, s * 1.56, 2.7, end * z, 0.02, Atlas.METAL);
                }
                near.box(Math.min(s * 1.4, s * 1.6), 0.4, Math.min(end * 5.6, end * 6.4),
                        Math.max(s * 1.4, s * 1.6), 0.45, Math.max(end * 5.6, end * 6.4),
                        new float[][]{Atlas.STEP});
            }
        }
        CarModels.buffersAndCoupling(far, near, AL_END, 9.45, true);
        for (int s : new int[]{1, -1}) {
            // blindage rapporté
            for (double[] pz : new double[][]{{-4.90, -2.50}, {-2.30, 0.10}, {0.30, 2.70}, {2.90, 5.20}}) {
                // Four armour plates per side are separated by 0.2 m gaps along z from -4.9 to
                // 5.2.
                applique(near, s, 1.515, 0.05, pz[0], pz[1], 1.32, 2.5);
            }
            // grilles d'aération latérales
            near.box(Math.min(s * 1.4, s * 1.475), 2.72, -4.2, Math.max(s * 1.4, s * 1.475), 2.98, 1.6,
                    new float[][]{Atlas.GRILLE});
            // Louvre slats are placed over the grille every 0.16 m.
            for (double z = -4.15; z < 1.6; z += 0.16) {
                near.box(Math.min(s * 1.47, s * 1.51), 2.72, z,
                        Math.max(s * 1.47, s * 1.51), 2.98, z + 0.035, new float[][]{Atlas.CAMO});
            }
            // There is a ladder at each end near z = ±6.0, on both sides.
            for (int end : new int[]{1, -1}) {
                ladder(near, s, 1.6, end * 6.0, 0.45, 3.35);
            }
            // coffres sous caisse
            for (double z : new double[]{-7.60, -7.10, 7.10, 7.60}) {
                near.box(Math.min(s * 1.52, s * 1.72), 0.62, z - 0.2,
                        Math.max(s * 1.52, s * 1.72), 1.08, z + 0.20, new float[][]{Atlas.MIL_OLIVE});
            }
            near.box(Math.min(s * 1.52, s * 1.66), 0.55, -3.8,
                    Math.max(s * 1.52, s * 1.66), 0.95, -2.2, new float[][]{Atlas.MIL_OLIVE});
            // conduite latérale
            near.rod(s * 1.56, 0.70, -1.8, s * 1.56, 0.70, 3.6, 0.03, Atlas.DARKMETAL);
            near.rod(s * 1.56, 0.70, 3.6, s * 1.56, 0.95, 3.9, 0.03, Atlas.DARKMETAL);
            roofRail(near, s * 1.05, 3.62, -7.6, 5.0);
            for (int end : new int[]{1, -1}) {
                // Each smoke cluster fires diagonally outward, along s and end, from a roof
                // corner.
                smokeCluster(near, s * 1.15, 3.4, end * 7.9, s * 0.7, end * 0.7);
            }
        }
        // grilles de protection des phares
        for (int end : new int[]{1, -1}) {
            for (int s : new int[]{1, -1}) {
                // There are four guard bars across each of the four headlights.
                for (double dx : new double[]{-0.16, -0.05, 0.06, 0.17}) {
                    near.rod(s * 0.78 + dx, 1.50, end * 9.14, s * 0.78 + dx, 1.86, end * 9.14, 0.010, Atlas.DARKMETAL);
                }
            }
        }
        // passerelles de toit
        near.box(-0.6, 3.72, -7.4, 0.6, 3.76, -5.0, new float[][]{Atlas.WALKWAY});
        near.box(-0.6, 3.72, 3.4, 0.6, 3.76, 5.6, new float[][]{Atlas.WALKWAY});
        for (double z : new double[]{-2.0, 4.6}) { // trappes de toit
            near.box(-0.35, 3.72, z - 0.35, 0.35, 3.82, z + 0.35, new float[][]{Atlas.CAMO});
        }
        near.cylY(0.5, 3.95, 1.95, 0.05, 0.4, 8, Atlas.DARKMETAL, Atlas.DARKMETAL);
        near.cylinder(p(0.5, 4.12, 1.95), p(0.5, 4.12, 2.25), 0.07, 8, Atlas.DARKMETAL, Atlas.BLACK);
        // capot moteur à grille
        far.box(-0.9, 3.72, -4.2, 0.9, 3.92, 1.8, Atlas.CAMO, Atlas.GRILLE, Atlas.CAMO, Atlas.CAMO, Atlas.CAMO, Atlas.CAMO);
        // Hood slats are spaced 0.30 m apart across the engine grille.
        for (double z = -4.0; z < 1.7; z += 0.30) {
            near.box(-0.88, 3.92, z, 0.88, 3.95, z + 0.06, new float[][]{Atlas.CAMO});
        }
        // échappement
        near.box(-0.3, 3.72, 2.3, 0.3, 4.20, 2.9, new float[][]{Atlas.CAMO});
        near.cylY(0, 4.25, 2.6, 0.13, 0.12, 10, Atlas.EXHAUST, Atlas.EXHAUST);
        {
            // tourelleau de mitrailleuse orientable
            near.cylinder(p(0, 3.70, -6.2), p(0, 3.98, -6.2), 0.50, 12, Atlas.CAMO, Atlas.CAMO);
            // The shield goes to mT and the weapon to mG. They are handed to k.turret and k.gun at
            // the ring pivot (0, 3.98, -6.2), with the gun pivot raised to 4.12 on the barrel
            // axis.
            MeshBuilder mT = new MeshBuilder(), mG = new MeshBuilder();
            mT.box(-0.30, 3.98, -5.75, 0.30, 4.30, -5.68, new float[][]{Atlas.CAMO}); // bouclier
            mT.box(-0.05, 3.98, -6.25, 0.05, 4.05, -5.75, new float[][]{Atlas.DARKMETAL});
            mG.cylinder(p(0, 4.12, -6.40), p(0, 4.12, -5.20), 0.03, 8, Atlas.DARKMETAL, Atlas.DARKMETAL); // canon
            mG.cylinder(p(0, 4.12, -5.30), p(0, 4.12, -5.15), 0.045, 8, Atlas.DARKMETAL, Atlas.BLACK); // cache-flamme
            mG.box(-0.07, 4.05, -6.55, 0.07, 4.18, -6.15, new float[][]{Atlas.DARKMETAL}); // boîtier de culasse
            mG.box(0.07, 4.00, -6.45, 0.22, 4.14, -6.20, new float[][]{Atlas.MIL_OLIVE}); // caisse à munitions
            k.turret(mT, 1, 2, -1, 0, 3.98, -6.2);
            k.gun(mG, 1, 2, -1, 0, 3.98, -6.2, 0, 4.12, -6.2, 0, -10, 60);
        }
        // projecteur sur son socle
        near.cylinder(p(0, 3.6, 6.4), p(0, 3.85, 6.4), 0.30, 10, Atlas.CAMO, Atlas.CAMO);
        near.cylinder(p(0, 3.98, 6.25), p(0, 3.98, 6.55), 0.17, 12, Atlas.DARKMETAL, Atlas.LENS);
        // antennes
        for (int s : new int[]{1, -1}) {
            // Antenna bases are mirrored in z by s, so the two whips stand on opposite halves of
            // the roof.
            near.rod(s * 0.9, 3.55, -2.0 * s, s * 1.0, 6.20, -2.4 * s, 0.012, Atlas.BLACK);
        }
        // This bogie spec differs from the wagons', with wheelsets at ±1.5.
        CarModels.BogieSpec bs = new CarModels.BogieSpec(0.53F, 3.0F, 1.02F, true, false, false);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1}) {
            for (float z : new float[]{-1.5f, 1.5f}) {
                k.wheelset(ws, wf, b, bs.r(), z);
            }
        }
        return k.finish(bFar, bNear);
    }

    // --- Wagons blindés --------------------------------------------------------

    static final CarModels.Profile AC_SHELL = new CarModels.Profile(new double[][]{
            {1.40, 1.05}, {1.52, 1.20}, {1.52, 1.60}, {1.52, 2.00}, {1.30, 2.55},
            {0.70, 2.58}, {0.00, 2.59}}, 4);
    static final CarModels.Profile CMD_SHELL = new CarModels.Profile(new double[][]{
            {1.40, 1.05}, {1.52, 1.20}, {1.52, 2.00}, {1.52, 2.60}, {1.30, 3.10},
            {0.70, 3.14}, {0.00, 3.15}}, 4);
    static final CarModels.Profile AC_LINER = new CarModels.Profile(new double[][]{
            {1.40, 1.10}, {1.44, 1.25}, {1.44, 1.60}, {1.44, 1.95}, {1.25, 2.43},
            {0.60, 2.46}, {0.00, 2.47}}, 4);
    static final CarModels.Profile CMD_LINER = new CarModels.Profile(new double[][]{
            {1.40, 1.10}, {1.44, 1.25}, {1.44, 2.00}, {1.44, 2.55}, {1.25, 3.00},
            {0.60, 3.03}, {0.00, 3.04}}, 4);

    /** Wagon blindé : de combat (tourelles) ou de commandement ({@code command}, antennes et mât). */
    static CarModel armoredCar(boolean command) {
        // The 0.46 matches this car's BogieSpec.
        CarModel model = new CarModel(6.8F, 0.46F);
        CarModel.Kit k = new CarModel.Kit(model);
        MeshBuilder far = k.body(0), near = k.body(1), in = k.body(2), glowIn = k.glow(2);
        // The interior is built first, into its own body and glow builders.
        armoredInterior(in, glowIn, command);
        CarModels.Profile pr = command ? CMD_SHELL : AC_SHELL;
        float[] side = command ? Atlas.ARM_CMD_SIDE : Atlas.ARM_CAR_SIDE;
        double top = command ? 3.15 : 2.59;
        double sy1 = command ? 3.1 : 2.55;
        // caisse, abouts et flancs
        CarModels.shell(far, pr, (x1, y) -> AC_END, side, 0.45, sy1, Atlas.ARM_ROOF, -AC_END, AC_END, false, 1.8);
        for (int end : new int[]{1, -1}) {
            // The outer end walls face +end, opposite to the interior's.
            CarModels.endWall(far, pr, end * AC_END, end, Atlas.ARM_END);
        }
        CarModels.sidePanel(far, 1.52, -9.45, 9.45, 0.45, 1.2, side, side, -AC_END, AC_END, 0.45, sy1);
        far.box(-1.4, 1.04, -9.4, 1.4, 1.06, 9.4, Atlas.UNDER, null, null, null, null, null);
        for (int end : new int[]{1, -1}) {
            far.box(-1.52, 0.45, Math.min(end * 9.45, end * 9.4),
                    1.52, 1.05, Math.max(end * 9.45, end * 9.4),
                    new float[][]{Atlas.CAMO});
            // Walkway plates extend the floor beyond AC_END to 9.85, under the gangway bellows.
            near.box(-0.9, 1.05, Math.min(end * AC_END, end * 9.85),
                    0.9, 1.1, Math.max(end * AC_END, end * 9.85),
                    new float[][]{Atlas.WALKWAY}); // passerelle d'intercirculation
            for (int s : new int[]{1, -1}) { // feux arrière
                MeshBuilder lb = new MeshBuilder();
                lb.box(Math.min(s * 0.95, s * 1.15), 1.25, Math.min(end * 9.61, end * (AC_END + 0.04)),
                        Math.max(s * 0.95, s * 1.15), 1.40, Math.max(end * 9.61, end * (AC_END + 0.04)),
                        new float[][]{Atlas.LENS});
                k.lamp(lb, end, false);
            }
        }
        // marchepied et mains montoires de la porte latérale
        for (int s : new int[]{1, -1}) {
            near.box(Math.min(s * 1.4, s * 1.62), 0.4, -0.55, Math.max(s * 1.4, s * 1.62), 0.45, 0.55, new float[][]{Atlas.STEP});
            for (double z : new double[]{-0.62, 0.62}) {
                near.rod(s * 1.56, 1.00, z, s * 1.56, 2.20, z, 0.02, Atlas.METAL);
            }
        }
        CarModels.buffersAndCoupling(far, near, AC_END, 9.95, true);
        // yApp is the upper edge of the armour band. The plates stop 0.15 m below it, and the
        // firing-port hoods sit just above it.
        double yApp = command ? 2.45 : 1.95; // haut du blindage rapporté
        // soufflets d'intercirculation
        for (int end : new int[]{1, -1}) {
            far.box(-0.75, 1.10, Math.min(end * AC_END, end * 9.9),
                    0.75, 2.4, Math.max(end * AC_END, end * 9.9),
                    new float[][]{Atlas.CAMO});
            near.box(-0.55, 1.12, Math.min(end * 9.9, end * 9.93),
                    0.55, 2.3, Math.max(end * 9.9, end * 9.93),
                    new float[][]{Atlas.RUBBER});
        }
        for (int s : new int[]{1, -1}) {
            // blindage rapporté
            for (double[] pz : new double[][]{{-8.90, -6.60}, {-6.40, -4.10}, {-3.90, -1.00},
                    {1.00, 3.90}, {4.10, 6.40}, {6.60, 8.90}}) {
                // Six plates per side leave a gap from -1.0 to 1.0 for the side door, where the
                // step (±0.55) and grab rails (±0.62) are placed.
                applique(near, s, 1.515, 0.05, pz[0], pz[1], 1.28, yApp - 0.15);
            }
            // meurtrières : auvent et joues
            double[] ports = command ? new double[]{-8.0, -6.0, -2.5, 2.5, 6.0, 8.0}
                    : new double[]{-7.5, -5.5, -3.5, 3.5, 5.5, 7.5};
            for (double z : ports) {
                near.box(Math.min(s * 1.52, s * 1.62), yApp + 0.05, z - 0.24,
                        Math.max(s * 1.52, s * 1.62), yApp + 0.10, z + 0.24,
                        new float[][]{Atlas.CAMO});
                near.box(Math.min(s * 1.52, s * 1.6), yApp - 0.10, z - 0.20,
                        Math.max(s * 1.52, s * 1.6), yApp + 0.05, z - 0.17,
                        new float[][]{Atlas.CAMO});
                near.box(Math.min(s * 1.52, s * 1.6), yApp - 0.10, z + 0.17,
                        Math.max(s * 1.52, s * 1.6), yApp + 0.05, z + 0.20,
                        new float[][]{Atlas.CAMO});
            }
            // fentes de vision hautes
            for (double z = -7.0; z <= 7.01; z += 3.5) {
                near.box(Math.min(s * 1.36, s * 1.44), top - 0.30, z - 0.12,
                        Math.max(s * 1.36, s * 1.44), top - 0.18, z + 0.12, new float[][]{Atlas.LENS});
            }
            // The ladder is placed at z = 1.0, so its rails at 0.8 and 1.2 clear the door
            // handrails at 0.62.
            ladder(near, s, 1.6, 1.00, 0.45, top - 0.05);
            roofRail(near, s * 1.00, top, -8.8, 8.8);
            near.rod(s * 1.56, 0.68, -8.6, s * 1.56, 0.68, -1.2, 0.028, Atlas.DARKMETAL);
        }
        if (!command) {
            // tourelle principale (canon), corps et canon en LOD lointain et proche
            MeshBuilder tF = new MeshBuilder(), tN = new MeshBuilder(), gF = new MeshBuilder(), gN = new MeshBuilder();
            for (MeshBuilder mb : new MeshBuilder[]{tF, tN, gF, gN}) {
                mb.push().translate(0, top, 4.8);
            }
            double[][] tb = {{1.00, -1.05}, {1.00, 0.70}, {0.55, 1.05}, {-0.55, 1.05},
                    {-1.00, 0.70}, {-1.00, -1.05}}, tt = {{0.85, -0.90}, {0.85, 0.50},
                    {0.42, 0.80}, {-0.42, 0.80}, {-0.85, 0.50}, {-0.85, -0.90}};
            loft(tF, tb, 0.00, tt, 0.58, Atlas.CAMO, Atlas.CAMO, false, false);
            // The fixed ring goes into far rather than tF, so it is not part of the mesh handed to
            // k.turret.
            far.push().translate(0, top, 4.8);
            far.cylY(0, -0.04, 0, 0.95, 0.08, 18, Atlas.DARKMETAL, null); // couronne fixe
            far.pop();
            // mantelet et canon
            tN.box(-0.30, 0.10, 0.78, 0.30, 0.50, 1.02, new float[][]{Atlas.CAMO});
            gF.cylinder(p(0, 0.30, 0.8), p(0, 0.30, 3.3), 0.05, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            gN.cylinder(p(0, 0.30, 1.0), p(0, 0.30, 1.6), 0.08, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            gN.cylinder(p(0, 0.30, 3.3), p(0, 0.30, 3.48), 0.075, 10, Atlas.DARKMETAL, Atlas.BLACK);
            gN.cylinder(p(0.22, 0.24, 0.9), p(0.22, 0.24, 1.5), 0.025, 6, Atlas.DARKMETAL, Atlas.BLACK); // mitrailleuse coaxiale
            // lance-missile latéral
            tN.box(1.02, 0.15, -0.70, 1.26, 0.42, 0.80, new float[][]{Atlas.MIL_OLIVE});
            tN.cylinder(p(1.14, 0.28, 0.8), p(1.14, 0.28, 0.82), 0.11, 10, Atlas.DARKMETAL, Atlas.BLACK);
            tN.box(-0.62, 0.58, -0.30, -0.30, 0.84, 0.10, new float[][]{Atlas.CAMO}); // viseur
            tN.box(-0.58, 0.64, 0.10, -0.34, 0.78, 0.12, new float[][]{Atlas.LENS});
            tN.cylinder(p(0.45, 0.58, -0.45), p(0.45, 0.70, -0.45), 0.28, 12, Atlas.CAMO, Atlas.CAMO); // tourelleau
            tN.box(-0.85, 0.05, -1.30, 0.85, 0.50, -0.92, new float[][]{Atlas.GRILLE}); // panier arrière
            tN.rod(-0.6, 0.58, -0.70, -0.75, 2.40, -0.95, 0.012, Atlas.BLACK); // antenne
            for (int s : new int[]{1, -1}) { // lance-pots fumigènes
                for (int i = 0; i < 3; i++) {
                    tN.cylinder(p(s * 0.82, 0.22 + i * 0.09, 0.45), p(s * 1.02, 0.30 + i * 0.09, 0.58), 0.04, 6, Atlas.DARKMETAL, Atlas.BLACK);
                }
            }
            for (MeshBuilder mb : new MeshBuilder[]{tF, tN, gF, gN}) {
                mb.pop();
            }
            k.turret(tF, 0, 2, -1, 0, top, 4.8);
            k.turret(tN, 1, 2, -1, 0, top, 4.8);
            // The gun pivot is 0.30 m up and 0.85 m forward of the turret centre, inside the
            // mantlet that spans 0.78 to 1.02.
            k.gun(gF, 0, 2, -1, 0, top, 4.8, 0, top + 0.30, 4.8 + 0.85, 0, -8, 55);
            k.gun(gN, 1, 2, -1, 0, top, 4.8, 0, top + 0.30, 4.8 + 0.85, 0, -8, 55);
            // cuve antiaérienne : parapet à dix pans ouvert vers l'intérieur
            double zt = -4.6;
            // The parapet has two walls. The outer one, in far, flares from radius 1.15 to 1.30
            // and faces out. The inner one, in near, goes from 1.08 to 1.23 and faces in. Neither
            // has a cap.
            loft(far, ngon(1.15, 10, zt), top, ngon(1.30, 10, zt), top + 0.75, Atlas.CAMO, null, false, false);
            loft(near, ngon(1.08, 10, zt), top, ngon(1.23, 10, zt), top + 0.75, Atlas.CAMO, null, false, true);
            // These quads close the 0.07 m gap between the outer top ring (1.30) and the inner top
            // ring (1.23).
            double[][] o = ngon(1.30, 10, zt), ri = ngon(1.23, 10, zt);
            for (int i = 0; i < 10; i++) { // arête supérieure du parapet
                int j = (i + 1) % 10;
                far.quad(p(o[i][0], top + 0.75, o[i][1]), p(o[j][0], top + 0.75, o[j][1]),
                        p(ri[j][0], top + 0.75, ri[j][1]), p(ri[i][0], top + 0.75, ri[i][1]),
                        uv(Atlas.CAMO, 0, 0), uv(Atlas.CAMO, 1, 0), uv(Atlas.CAMO, 1, 1), uv(Atlas.CAMO, 0, 1),
                        0, 1, 0);
            }
            near.cylY(0, top + 0.02, zt, 1.08, 0.04, 10, Atlas.WALKWAY, Atlas.WALKWAY); // plancher de la cuve
            // affût bitube antiaérien
            MeshBuilder aT = new MeshBuilder(), aG = new MeshBuilder();
            aT.cylY(0, top + 0.30, zt, 0.22, 0.56, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE); // pivot
            aT.box(-0.55, top + 0.50, zt - 0.30, 0.55, top + 0.58, zt + 0.35, new float[][]{Atlas.MIL_OLIVE}); // plateforme
            for (int s : new int[]{1, -1}) {
                aT.box(s * 0.62 - 0.05, top + 0.55, zt - 0.10, s * 0.62 + 0.05, top + 1.05, zt + 0.25, new float[][]{Atlas.CAMO}); // flasques
            }
            // The cradle is built already elevated by 28°, the same 28 passed to k.gun below.
            aG.push().translate(0, top + 0.70, zt).rotX(-28.0);
            aG.box(-0.40, -0.15, -0.60, 0.40, 0.15, 0.40, new float[][]{Atlas.MIL_OLIVE}); // berceau
            for (double x : new double[]{-0.22, 0.22}) {
                aG.cylinder(p(x, 0.05, 0.40), p(x, 0.05, 2.30), 0.035, 8, Atlas.DARKMETAL, Atlas.DARKMETAL); // tube
                aG.cylinder(p(x, 0.05, 1.00), p(x, 0.05, 1.30), 0.055, 8, Atlas.DARKMETAL, Atlas.DARKMETAL);
                aG.cylinder(p(x, 0.05, 2.10), p(x, 0.05, 2.35), 0.05, 8, Atlas.DARKMETAL, Atlas.BLACK); // bouche
                aG.box(x - 0.08, -0.30, -0.35, x + 0.08, -0.15, 0.10, new float[][]{Atlas.DARKMETAL}); // chargeur
            }
            aG.box(-0.10, 0.15, -0.25, 0.10, 0.32, 0.05, new float[][]{Atlas.DARKMETAL});
            aG.pop();
            // The mount pivots at the tub centre on the roof, and the gun pivots 0.70 m higher, at
            // the height of the cradle frame.
            k.turret(aT, 1, 0, 1, 0, top, zt);
            k.gun(aG, 1, 0, 1, 0, top, zt, 0, top + 0.70, zt, 28, -5, 85);
            for (int s : new int[]{1, -1}) { // sièges des servants
                near.box(s * 0.45 - 0.15, top + 0.30, zt - 0.75, s * 0.45 + 0.15, top + 0.45, zt - 0.45, new float[][]{Atlas.LEATHER});
            }
            // caisses de toit
            for (double z : new double[]{-2.2, -1.6}) {
                near.box(-1.05, top, z - 0.25, -0.55, top + 0.35, z + 0.25, new float[][]{Atlas.MIL_OLIVE});
            }
            // A long cylinder lies along z on the roof at x = 0.75.
            far.cylZ(0.75, top + 0.20, -1.20, 0.20, 3.00, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            // tourelleau de mitrailleuse sur pied
            near.cylinder(p(0, top, 1.60), p(0, top + 0.45, 1.60), 0.12, 8, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            // The pintle gun follows the same split: lT is the shield on the pedestal, and lG is
            // the weapon pivoting at height 0.54.
            MeshBuilder lT = new MeshBuilder(), lG = new MeshBuilder();
            lT.box(-0.34, top + 0.45, 1.95, 0.34, top + 0.90, 2.00, new float[][]{Atlas.CAMO}); // bouclier
            lT.box(-0.04, top + 0.45, 1.55, 0.04, top + 0.55, 1.95, new float[][]{Atlas.DARKMETAL});
            lG.box(-0.16, top + 0.45, 1.30, 0.16, top + 0.62, 1.90, new float[][]{Atlas.MIL_OLIVE}); // boîtier de culasse
            lG.cylinder(p(0, top + 0.54, 1.90), p(0, top + 0.54, 2.45), 0.045, 8, Atlas.DARKMETAL, Atlas.BLACK); // canon
            lG.box(0.16, top + 0.40, 1.40, 0.36, top + 0.62, 1.70, new float[][]{Atlas.MIL_OLIVE}); // caisse à munitions
            lG.rod(-0.1, top + 0.55, 1.30, -0.1, top + 0.55, 1.15, 0.02, Atlas.BLACK); // poignées
            lG.rod(0.1, top + 0.55, 1.30, 0.1, top + 0.55, 1.15, 0.02, Atlas.BLACK);
            k.turret(lT, 1, 3, -1, 0, top, 1.6);
            k.gun(lG, 1, 3, -1, 0, top, 1.6, 0, top + 0.54, 1.6, 0, -15, 45);
            for (int s : new int[]{1, -1}) {
                // Here the smoke dischargers face straight outward (dz = 0) at mid-car.
                smokeCluster(near, s * 1.10, top + 0.05, 0, s * 0.7, 0);
            }
            // coupole d'observation à six épiscopes
            near.cylinder(p(0, top, 0.2), p(0, top + 0.25, 0.2), 0.40, 12, Atlas.CAMO, Atlas.CAMO);
            // Six episcopes sit at 60° intervals on a 0.33 m radius around the cupola centre (0,
            // 0.2).
            for (int i = 0; i < 6; i++) {
                double a = 2 * Math.PI * i / 6.0;
                near.box(0.33 * Math.cos(a) - 0.05, top + 0.12, 0.2 + 0.33 * Math.sin(a) - 0.05,
                        0.33 * Math.cos(a) + 0.05, top + 0.20, 0.2 + 0.33 * Math.sin(a) + 0.05,
                        new float[][]{Atlas.LENS});
            }
        } else {
            // mât télescopique et parabole
            near.cylinder(p(0, top, -3.0), p(0, top + 3.6, -3.0), 0.09, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            near.cylinder(p(0, top, -3.0), p(0, top + 0.8, -3.0), 0.16, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            // The dish is pushed to the mast head and tilted 60° about x, with its feed rod along
            // the dish axis.
            near.push().translate(0, top + 3.6, -3.0).rotX(-60);
            near.cone(p(0, 0, 0), p(0, 0.35, 0), 0.08, 0.75, 18, Atlas.SILVER, null, Atlas.SILVER);
            near.rod(0, 0.35, 0, 0, 0.75, 0, 0.02, Atlas.DARKMETAL);
            near.pop();
            // antennes fouets sur isolateurs
            for (double[] a : new double[][]{{0.9, -7.5}, {-0.9, -7.5}, {0.9, 7.5}, {-0.9, 7.5}, {0.9, 1.5}, {-0.9, -0.5}}) {
                // Whips lean outward by 15% of their x and back 0.4 m in z. The same six positions
                // are listed again for the insulators.
                near.rod(a[0], top, a[1], a[0] * 1.15, top + 3.4, a[1] - 0.4, 0.012, Atlas.BLACK);
            }
            for (double[] a : new double[][]{{0.9, -7.5}, {-0.9, -7.5}, {0.9, 7.5}, {-0.9, 7.5}, {0.9, 1.5}, {-0.9, -0.5}}) {
                near.cylY(a[0], top + 0.08, a[1], 0.07, 0.16, 8, Atlas.INSULATOR, Atlas.INSULATOR);
            }
            // coupole d'observation
            near.cylinder(p(0, top, 4.2), p(0, top + 0.30, 4.2), 0.42, 12, Atlas.CAMO, Atlas.CAMO);
            near.box(-0.12, top + 0.30, 3.9, 0.12, top + 0.55, 4.1, new float[][]{Atlas.CAMO});
            near.box(-0.08, top + 0.40, 4.1, 0.08, top + 0.50, 4.12, new float[][]{Atlas.LENS});
            far.cylZ(0.60, top + 0.22, 0.80, 0.22, 4.5, 10, Atlas.MIL_OLIVE, Atlas.MIL_OLIVE);
            // groupe électrogène et son échappement
            far.box(-1.0, top, 6.0, 0.20, top + 0.55, 7.4, Atlas.CAMO, Atlas.GRILLE, Atlas.CAMO, Atlas.CAMO, Atlas.GRILLE, Atlas.CAMO);
            // The exhaust stack sits above the generator at its -x, +z corner.
            near.cylY(-0.8, top + 0.75, 7.2, 0.06, 0.4, 8, Atlas.EXHAUST, Atlas.EXHAUST);
            // dôme d'antenne
            near.cone(p(-0.6, top, -6.0), p(-0.6, top + 0.55, -6.0), 0.45, 0.10, 16, Atlas.SILVER, Atlas.SILVER, Atlas.SILVER);
            near.cylY(-0.6, top + 0.05, -6.0, 0.48, 0.10, 16, Atlas.DARKMETAL, Atlas.DARKMETAL);
            for (double z : new double[]{-1.6, -0.9, -0.2}) { // caisses de toit
                near.box(0.35, top, z - 0.28, 0.95, top + 0.40, z + 0.28, new float[][]{Atlas.MIL_OLIVE});
            }
            // projecteur sur pied
            near.cylinder(p(-0.7, top, 2.6), p(-0.7, top + 0.35, 2.6), 0.08, 8, Atlas.DARKMETAL, Atlas.DARKMETAL);
            near.cylinder(p(-0.7, top + 0.45, 2.45), p(-0.7, top + 0.45, 2.75), 0.17, 12, Atlas.DARKMETAL, Atlas.LENS);
        }
        // This uses the same bogie and wheelset layout as the other wagons: four wheelsets at ±0.9
        // on the two bogies.
        CarModels.BogieSpec bs = new CarModels.BogieSpec(0.46F, 1.8F, 0.82F, false, false, true);
        MeshBuilder bFar = new MeshBuilder(), bNear = new MeshBuilder();
        CarModels.bogie(bs, bFar, bNear);
        float[] ws = CarModels.wheelset(bs), wf = CarModels.wheelsetFar(bs);
        for (int b : new int[]{1, -1}) {
            for (float z : new float[]{-0.9f, 0.9f}) {
                k.wheelset(ws, wf, b, bs.r(), z);
            }
        }
        return k.finish(bFar, bNear);
    }

}
