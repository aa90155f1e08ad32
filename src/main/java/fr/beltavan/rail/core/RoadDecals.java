package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Décalques d'une route : morceaux de chaussée, d'accotement, d'herbe et de
 * lignes peintes, découpés par cellule de bloc et posés par l'overlay client
 * juste au-dessus du relief.
 *
 * <p>Classes de morceaux : 0 enrobé, 1 gravier, 2 accotement, 3 herbe,
 * 4 peinture blanche, 5 peinture jaune. Les bandes suivent la distance au
 * ruban de la route (chaussée, accotement de 1, herbe jusqu'à 1,7) ; la zone
 * d'un carrefour revient au carrefour, qui dessine ses propres décalques
 * ({@link RoadJunctions#decals}).</p>
 *
 * <p>Calcul pur : les hauteurs viennent de {@link Heights}.</p>
 */
public final class RoadDecals {

    private RoadDecals() {
    }

    /** Demi-largeur d'une ligne peinte. */
    private static final double LINE_HALF = 0.08;
    /** Longueur d'un tiret (et d'un intervalle), comme {@link RoadType#mark}. */
    private static final double DASH = 3.0;
    /** Pas de découpe des lignes le long du tracé. */
    private static final double LINE_STEP = 0.5;
    /** Bandes de classes : chaussée, accotement, herbe (distance au ruban). */
    private static final double[][] BANDS = {{-1e9, 0}, {0, RoadJunctions.SHOULDER_W},
            {RoadJunctions.SHOULDER_W, RoadJunctions.GRASS_W}};

    /** Un morceau convexe dans la cellule (cx, cz), à la hauteur y, sommets en x, z. */
    public record Poly(int kind, int cx, int cz, double y, double[] xs, double[] zs) {
    }

    /** Hauteur de pose d'un morceau de classe {@code kind} dans une cellule ; NaN = pas de décalque. */
    public interface Heights {
        double top(int cx, int cz, int kind);
    }

    /** Fonction implicite : on garde la partie où elle est positive ou nulle. */
    public interface Implicit {
        double value(double x, double z);
    }

    // ── Découpes ────────────────────────────────────────────────────────────

    /**
     * Découpe le polygone {@code {xs, zs}} à la partie où {@code f ≥ 0}
     * (Sutherland–Hodgman, passage affiné sur chaque arête coupée). Null si
     * rien ne reste.
     */
    public static double[][] cut(double[][] p, Implicit f) {
        double[] xs = p[0], zs = p[1];
        int n = xs.length;
        if (n < 3) return null;
        double[] v = new double[n];
        boolean allIn = true, allOut = true;
        for (int i = 0; i < n; i++) {
            v[i] = f.value(xs[i], zs[i]);
            if (v[i] >= 0) allOut = false;
            else allIn = false;
        }
        if (allIn) return p;
        if (allOut) return null;
        double[] ox = new double[2 * n], oz = new double[2 * n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            boolean in = v[i] >= 0, next = v[j] >= 0;
            if (in) {
                ox[m] = xs[i];
                oz[m++] = zs[i];
            }
            if (in != next) {
                double t = crossing(f, xs[i], zs[i], v[i], xs[j], zs[j], v[j]);
                ox[m] = xs[i] + (xs[j] - xs[i]) * t;
                oz[m++] = zs[i] + (zs[j] - zs[i]) * t;
            }
        }
        if (m < 3) return null;
        return new double[][] {java.util.Arrays.copyOf(ox, m), java.util.Arrays.copyOf(oz, m)};
    }

    /** Paramètre du passage à zéro sur l'arête a→b : fausse position, quelques pas. */
    private static double crossing(Implicit f, double ax, double az, double va,
                                   double bx, double bz, double vb) {
        double lo = 0, hi = 1, flo = va, fhi = vb;
        if (Double.isNaN(flo) || Double.isNaN(fhi)) return 0.5;
        if (flo == 0) return 0;
        if (fhi == 0) return 1;
        double t = 0.5;
        for (int k = 0; k < 6; k++) {
            t = lo + (hi - lo) * flo / (flo - fhi);
            if (!(t > lo && t < hi)) t = (lo + hi) / 2;
            double ft = f.value(ax + (bx - ax) * t, az + (bz - az) * t);
            if (Math.abs(ft) < 1e-7 || Double.isNaN(ft)) break;
            if ((ft >= 0) == (flo >= 0)) {
                lo = t;
                flo = ft;
            } else {
                hi = t;
                fhi = ft;
            }
        }
        return t;
    }

    /** Aire signée (positive dans l'ordre x → z). */
    public static double area(double[] xs, double[] zs) {
        double a = 0;
        for (int i = 0, n = xs.length; i < n; i++) {
            int j = (i + 1) % n;
            a += xs[i] * zs[j] - xs[j] * zs[i];
        }
        return a / 2;
    }

    /** Polygone dans l'ordre positif, tel que l'overlay l'émet face en haut. */
    private static double[][] positive(double[] xs, double[] zs) {
        if (area(xs, zs) >= 0) return new double[][] {xs, zs};
        int n = xs.length;
        double[] rx = new double[n], rz = new double[n];
        for (int i = 0; i < n; i++) {
            rx[i] = xs[n - 1 - i];
            rz[i] = zs[n - 1 - i];
        }
        return new double[][] {rx, rz};
    }

    /** Découpe un polygone convexe par cellule de bloc et ajoute les morceaux, à la hauteur de leur cellule. */
    public static void gridPieces(double[] xs, double[] zs, int kind, Heights h, List<Poly> out) {
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            x0 = Math.min(x0, xs[i]);
            x1 = Math.max(x1, xs[i]);
            z0 = Math.min(z0, zs[i]);
            z1 = Math.max(z1, zs[i]);
        }
        for (int cx = (int) Math.floor(x0); cx <= (int) Math.floor(x1); cx++)
            for (int cz = (int) Math.floor(z0); cz <= (int) Math.floor(z1); cz++) {
                final int bx = cx, bz = cz;
                double[][] p = {xs, zs};
                p = cut(p, (px, pz) -> px - bx);
                if (p != null) p = cut(p, (px, pz) -> bx + 1 - px);
                if (p != null) p = cut(p, (px, pz) -> pz - bz);
                if (p != null) p = cut(p, (px, pz) -> bz + 1 - pz);
                if (p == null || Math.abs(area(p[0], p[1])) < 1e-4) continue;
                double y = h.top(cx, cz, kind);
                if (Double.isNaN(y)) continue;
                p = positive(p[0], p[1]);
                out.add(new Poly(kind, cx, cz, y, p[0], p[1]));
            }
    }

    // ── Axe du tracé ────────────────────────────────────────────────────────

    /**
     * Axe échantillonné tous les demi-mètres : abscisse et déport d'un point,
     * cherchés autour d'un indice de départ. Au-delà d'un bout, l'abscisse
     * se prolonge le long de la tangente (négative avant le début).
     */
    private static final class Axis {
        static final double STEP = 0.5;
        final double[] x, z, s;
        final int n;
        final int window;
        final double len;

        Axis(TrackSegment seg, double reach) {
            len = seg.length();
            n = Math.max(2, (int) Math.ceil(len / STEP) + 1);
            x = new double[n];
            z = new double[n];
            s = new double[n];
            for (int i = 0; i < n; i++) {
                s[i] = len * i / (n - 1);
                Vec3 p = seg.posAt(s[i]);
                x[i] = p.x;
                z[i] = p.z;
            }
            window = (int) Math.ceil((reach + 3) / STEP) + 2;
        }

        int index(double at) {
            return Math.max(0, Math.min(n - 1, (int) Math.round(at / len * (n - 1))));
        }

        /** {abscisse, déport (+ = gauche)} du point (px, pz). */
        double[] eval(double px, double pz, int hint) {
            int lo = Math.max(0, hint - window), hi = Math.min(n - 2, hint + window);
            int bi = lo;
            double bt = 0, bd = Double.MAX_VALUE;
            for (int i = lo; i <= hi; i++) {
                double dx = x[i + 1] - x[i], dz = z[i + 1] - z[i];
                double l2 = dx * dx + dz * dz;
                double t = l2 < 1e-12 ? 0 : ((px - x[i]) * dx + (pz - z[i]) * dz) / l2;
                t = t < 0 ? 0 : t > 1 ? 1 : t;
                double qx = x[i] + dx * t - px, qz = z[i] + dz * t - pz;
                double d = qx * qx + qz * qz;
                if (d < bd) {
                    bd = d;
                    bi = i;
                    bt = t;
                }
            }
            double dx = x[bi + 1] - x[bi], dz = z[bi + 1] - z[bi];
            double l = Math.hypot(dx, dz);
            double tx = l < 1e-9 ? 1 : dx / l, tz = l < 1e-9 ? 0 : dz / l;
            double nx = -tz, nz = tx;
            if (bi == 0 && bt <= 0) {
                double o = (px - x[0]) * tx + (pz - z[0]) * tz;
                if (o < 0) return new double[] {o, (px - x[0]) * nx + (pz - z[0]) * nz};
            }
            if (bi == n - 2 && bt >= 1) {
                double o = (px - x[n - 1]) * tx + (pz - z[n - 1]) * tz;
                if (o > 0) return new double[] {len + o, (px - x[n - 1]) * nx + (pz - z[n - 1]) * nz};
            }
            double rx = px - x[bi] - dx * bt, rz = pz - z[bi] - dz * bt;
            double lat = Math.sqrt(bd) * (rx * nx + rz * nz >= 0 ? 1 : -1);
            return new double[] {s[bi] + (s[bi + 1] - s[bi]) * bt, lat};
        }
    }

    // ── Route ───────────────────────────────────────────────────────────────

    /**
     * Décalques du tracé entre les abscisses {@code from} et {@code to} :
     * chaussée (enrobé ou gravier), accotements, herbe et lignes peintes
     * d'après {@link RoadType#mark} (tirets de 3 comptés depuis le PK
     * {@code phase} ; en jaune, le blanc devient jaune). Tout ce qui tombe
     * dans un carrefour de la route {@code id} est retiré.
     */
    public static List<Poly> build(TrackSegment s, RoadType type, double from, double to, double phase,
                                   boolean yellow, Heights h, int id, List<RoadJunctions.Junction> junctions) {
        List<Poly> out = new ArrayList<>();
        double len = s.length();
        double a0 = Math.max(0, Math.min(len, from)), a1 = Math.max(0, Math.min(len, to));
        if (a1 - a0 < 1e-3) return out;
        double hw = type.halfWidth();
        List<RoadJunctions.Junction> own = new ArrayList<>();
        for (RoadJunctions.Junction j : junctions) if (j.field(id) != null) own.add(j);

        double reach = hw + RoadJunctions.GRASS_W + 0.8;
        Axis ax = new Axis(s, reach);

        // Cellules candidates, avec l'indice d'axe le plus proche.
        Map<Long, Integer> cells = new LinkedHashMap<>();
        int ns = Math.max(1, (int) Math.ceil((a1 - a0) / 0.5));
        for (int i = 0; i <= ns; i++) {
            double at = a0 + (a1 - a0) * i / ns;
            Vec3 c = s.posAt(at);
            Vec3 t = s.tangentAt(at);
            double hl = Math.hypot(t.x, t.z);
            double nx = hl < 1e-9 ? 1 : -t.z / hl, nz = hl < 1e-9 ? 0 : t.x / hl;
            int hint = ax.index(at);
            for (double l = -reach; l <= reach + 1e-9; l += 0.4)
                cells.putIfAbsent(BlockPos.asLong((int) Math.floor(c.x + nx * l), 0,
                        (int) Math.floor(c.z + nz * l)), hint);
        }

        for (Map.Entry<Long, Integer> e : cells.entrySet()) {
            int cx = BlockPos.getX(e.getKey()), cz = BlockPos.getZ(e.getKey());
            int hint = e.getValue();
            // Cellule entièrement dans un carrefour : elle lui revient.
            List<RoadJunctions.Junction> near = new ArrayList<>();
            boolean swallowed = false;
            for (RoadJunctions.Junction j : own) {
                double fx = Math.max(Math.abs(cx - j.cx), Math.abs(cx + 1 - j.cx));
                double fz = Math.max(Math.abs(cz - j.cz), Math.abs(cz + 1 - j.cz));
                if (fx * fx + fz * fz < j.r * j.r) {
                    swallowed = true;
                    break;
                }
                double nx = Math.max(cx, Math.min(j.cx, cx + 1)) - j.cx;
                double nz = Math.max(cz, Math.min(j.cz, cz + 1)) - j.cz;
                if (nx * nx + nz * nz < j.r * j.r) near.add(j);
            }
            if (swallowed) continue;
            // Treillis des demi-mètres de la cellule : {distance au ruban, abscisse}.
            double[][] F = new double[3][3], S = new double[3][3];
            for (int i = 0; i < 3; i++)
                for (int k = 0; k < 3; k++) {
                    double[] v = ax.eval(cx + i * 0.5, cz + k * 0.5, hint);
                    S[i][k] = v[0];
                    F[i][k] = Math.abs(v[1]) - hw;
                }
            int whole = uniform(F, S, 0, 0, 2, a0, a1);
            if (whole == -2) continue; // hors de la plateforme
            if (whole >= 0 && near.isEmpty()) {
                piece(out, type, h, whole, cx, cz, new double[] {cx, cx + 1, cx + 1, cx},
                        new double[] {cz, cz, cz + 1, cz + 1});
                continue;
            }
            for (int sx = 0; sx < 2; sx++)
                for (int sz = 0; sz < 2; sz++) {
                    double qx = cx + sx * 0.5, qz = cz + sz * 0.5;
                    double[] sqx = {qx, qx + 0.5, qx + 0.5, qx};
                    double[] sqz = {qz, qz, qz + 0.5, qz + 0.5};
                    int u = uniform(F, S, sx, sz, 1, a0, a1);
                    if (u == -2) continue;
                    if (u >= 0 && near.isEmpty()) {
                        piece(out, type, h, u, cx, cz, sqx, sqz);
                        continue;
                    }
                    for (int c = 0; c < BANDS.length; c++) {
                        double lo = BANDS[c][0], hi = BANDS[c][1];
                        double[][] p = {sqx.clone(), sqz.clone()};
                        p = cut(p, (px, pz) -> ax.eval(px, pz, hint)[0] - a0);
                        if (p != null) p = cut(p, (px, pz) -> a1 - ax.eval(px, pz, hint)[0]);
                        if (p != null && c > 0) p = cut(p, (px, pz) -> Math.abs(ax.eval(px, pz, hint)[1]) - hw - lo);
                        if (p != null) p = cut(p, (px, pz) -> hi - (Math.abs(ax.eval(px, pz, hint)[1]) - hw));
                        for (RoadJunctions.Junction j : near)
                            if (p != null) p = cut(p, outside(j));
                        if (p == null || Math.abs(area(p[0], p[1])) < 1e-4) continue;
                        piece(out, type, h, c, cx, cz, p[0], p[1]);
                    }
                }
        }

        // Lignes peintes, tiret par tiret.
        for (double lat : lines(type)) {
            for (long k = (long) Math.floor((phase + a0) / DASH); k * DASH - phase < a1; k++) {
                double d0 = Math.max(a0, k * DASH - phase), d1 = Math.min(a1, (k + 1) * DASH - phase);
                if (d1 - d0 < 1e-3) continue;
                int m = type.mark(lat, phase + (d0 + d1) / 2);
                if (m == RoadType.NONE) continue;
                int kind = m == RoadType.YELLOW || yellow ? 5 : 4;
                int steps = Math.max(1, (int) Math.ceil((d1 - d0) / LINE_STEP));
                for (int i = 0; i < steps; i++) {
                    double s0 = d0 + (d1 - d0) * i / steps, s1 = d0 + (d1 - d0) * (i + 1) / steps;
                    Vec3 c0 = s.posAt(s0), c1 = s.posAt(s1);
                    Vec3 n0 = normal(s, s0), n1 = normal(s, s1);
                    double la = lat - LINE_HALF, lb = lat + LINE_HALF;
                    double[][] p = {
                            {c0.x + n0.x * la, c1.x + n1.x * la, c1.x + n1.x * lb, c0.x + n0.x * lb},
                            {c0.z + n0.z * la, c1.z + n1.z * la, c1.z + n1.z * lb, c0.z + n0.z * lb}};
                    for (RoadJunctions.Junction j : own)
                        if (p != null) p = cut(p, outside(j));
                    if (p != null) gridPieces(p[0], p[1], kind, h, out);
                }
            }
        }
        return out;
    }

    /**
     * Classe commune d'un carré du treillis (coin {@code i, k}, côté {@code w}
     * pas) : 0..2 si tout le carré est dans la même bande et dans la plage
     * d'abscisses, -2 s'il est tout entier hors de la plateforme, -1 s'il faut
     * découper.
     */
    private static int uniform(double[][] F, double[][] S, int i, int k, int w, double a0, double a1) {
        double fmin = Double.MAX_VALUE, fmax = -Double.MAX_VALUE, smin = Double.MAX_VALUE, smax = -Double.MAX_VALUE;
        for (int a = i; a <= i + w; a++)
            for (int b = k; b <= k + w; b++) {
                fmin = Math.min(fmin, F[a][b]);
                fmax = Math.max(fmax, F[a][b]);
                smin = Math.min(smin, S[a][b]);
                smax = Math.max(smax, S[a][b]);
            }
        double margin = 0.05 * w;
        if (fmin > RoadJunctions.GRASS_W + margin || smax < a0 - margin || smin > a1 + margin) return -2;
        if (smin < a0 + margin || smax > a1 - margin) return -1;
        for (int c = 0; c < BANDS.length; c++)
            if (fmin > BANDS[c][0] + margin && fmax < BANDS[c][1] - margin) return c;
        return -1;
    }

    /** Ajoute un morceau de bande (0 chaussée, 1 accotement, 2 herbe) à la hauteur de sa classe. */
    private static void piece(List<Poly> out, RoadType type, Heights h, int band, int cx, int cz,
                              double[] xs, double[] zs) {
        int kind = band == 0 ? (type.gravel ? 1 : 0) : band == 1 ? 2 : 3;
        double y = h.top(cx, cz, kind);
        if (Double.isNaN(y)) return;
        double[][] p = positive(xs, zs);
        out.add(new Poly(kind, cx, cz, y, p[0], p[1]));
    }

    /** Partie hors du cercle d'un carrefour. */
    private static Implicit outside(RoadJunctions.Junction j) {
        return (px, pz) -> Math.hypot(px - j.cx, pz - j.cz) - j.r;
    }

    /** Normale horizontale unitaire (gauche du sens de tracé). */
    private static Vec3 normal(TrackSegment s, double at) {
        Vec3 t = s.tangentAt(at);
        double l = Math.hypot(t.x, t.z);
        return l < 1e-9 ? new Vec3(1, 0, 0) : new Vec3(-t.z / l, 0, t.x / l);
    }

    /**
     * Déports des lignes possibles d'un gabarit ; {@link RoadType#mark} dit
     * ensuite si chaque tiret est peint et de quelle couleur.
     */
    private static double[] lines(RoadType type) {
        if (type.gravel) return new double[0];
        double edge = type.halfWidth() - 0.45;
        return switch (type.style) {
            case LOCAL -> new double[] {0};
            case ROAD -> new double[] {-edge, 0, edge};
            case EXPRESS -> new double[] {-edge, -type.expressDivider(), -0.3, 0.3,
                    type.expressDivider(), edge};
            case MOTORWAY -> new double[] {-RoadType.MW_RIGHT, -RoadType.MW_DIVIDER, -RoadType.MW_LEFT,
                    RoadType.MW_LEFT, RoadType.MW_DIVIDER, RoadType.MW_RIGHT};
            default -> new double[0];
        };
    }
}
