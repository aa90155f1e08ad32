package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Géométrie d'alignement d'une polyligne d'axe — géométrie PURE
 * (testable sans jeu) : tronçons droits + VRAIS arcs aux courbes.
 */
public final class TraceAlignment {
    /** Rayon visé des arcs aux courbes du tracé. */
    public static final double MAX_RADIUS = 1500;
    /** En dessous de cette déflexion (°), pas d'arc (ligne droite). */
    public static final double STRAIGHT_DEG = 0.3;

    private TraceAlignment() {}

    /** Courbe construite : PI, rayon réel, déflexion (°), longueur d'arc (m), juge. */
    public record Curve(int pi, double x, double z, double radius,
                        double deflectionDeg, double length, boolean tooTight) {}

    /** Tracé PROPOSÉ : points géométriques [x, z, pass, break]
     *  (break=1 sur les points de rupture). */
    public record Result(List<double[]> samples, List<Curve> curves, double length) {
        public boolean tight() {
            for (Curve c : curves) if (c.tooTight) return true;
            return false;
        }
        public double minRadius() {
            double r = Double.MAX_VALUE;
            for (Curve c : curves) r = Math.min(r, c.radius);
            return r;
        }
    }

    /**
     * @param pts     points bruts {x, z}
     * @param startDir direction d'entrée exigée (null = aucune)
     * @param endDir   direction de sortie exigée (null = aucune)
     * @param minRadius rayon sous lequel une courbe est jugée trop serrée
     * @param step     pas d'échantillonnage
     */
    public static Result build(List<double[]> pts, @Nullable double[] startDir,
                               @Nullable double[] endDir, double minRadius, double step) {
        /* 0) PI dédoublonnés (points à moins de 0,5 m fusionnés). */
        record Pi(double x, double z, int orig, int passIn, int passOut) {}
        List<Pi> pis = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) {
            double x = pts.get(i)[0], z = pts.get(i)[1];
            if (pis.isEmpty() || !(Math.hypot(x - pis.get(pis.size()-1).x,
                                              z - pis.get(pis.size()-1).z) < 0.5))
                pis.add(new Pi(x, z, i, Math.max(0, i - 1), i));
        }
        List<double[]> out = new ArrayList<>();
        List<Curve> curves = new ArrayList<>();
        if (pis.size() < 2) {
            if (pis.size() == 1) out.add(new double[]{pis.get(0).x, pis.get(0).z, 0, 1});
            return new Result(out, curves, 0);
        }
        /* 1) points d'engagement si le 1er/dernier tronçon s'écarte de la direction exigée */
        if (startDir != null) {
            var a = pis.get(0); var b = pis.get(1);
            double l = Math.hypot(b.x - a.x, b.z - a.z), d = norm(startDir);
            double dev = angle(startDir[0]/d, startDir[1]/d, (b.x-a.x)/l, (b.z-a.z)/l);
            if (Math.toDegrees(dev) > STRAIGHT_DEG) {
                double s = Math.min(l * 0.4, 80);
                pis.add(1, new Pi(a.x + startDir[0]/d*s, a.z + startDir[1]/d*s, -1, 0, 0));
            }
        }
        if (endDir != null) {
            int n = pis.size();
            var a = pis.get(n - 2); var b = pis.get(n - 1);
            double l = Math.hypot(b.x - a.x, b.z - a.z), d = norm(endDir);
            double dev = angle((b.x-a.x)/l, (b.z-a.z)/l, endDir[0]/d, endDir[1]/d);
            if (Math.toDegrees(dev) > STRAIGHT_DEG) {
                double s = Math.min(l * 0.4, 80);
                var pi = pis.get(n - 1);
                pis.add(n - 1, new Pi(b.x - endDir[0]/d*s, b.z - endDir[1]/d*s, -1,
                                       pi.passIn, pi.passIn));
            }
        }
        /* 2) déflexions et tangentes voulues au rayon MAX_RADIUS. */
        int n = pis.size();
        double[] len = new double[n - 1];
        double[][] d = new double[n - 1][];
        for (int i = 0; i < n - 1; i++) {
            double dx = pis.get(i + 1).x - pis.get(i).x, dz = pis.get(i + 1).z - pis.get(i).z;
            double l = Math.hypot(dx, dz);
            len[i] = l;
            d[i] = l < 1e-9 ? new double[]{1, 0} : new double[]{dx / l, dz / l};
        }
        double[] defl = new double[n], want = new double[n], tan = new double[n];
        for (int i = 1; i < n - 1; i++) {
            defl[i] = angle(d[i-1][0], d[i-1][1], d[i][0], d[i][1]);
            if (Math.toDegrees(defl[i]) <= STRAIGHT_DEG) continue;
            double dd = Math.min(defl[i], Math.toRadians(179));
            double t = Math.tan(dd / 2);
            tan[i] = t;
            want[i] = MAX_RADIUS * t;                 // tangente voulue
        }
        /* 3) allocation des tangentes sur les tronçons. */
        double[] trim = new double[n];
        for (int i = 1; i < n - 1; i++) {
            if (want[i] <= 0) continue;
            double tIn = share(len[i-1], want[i], i-1 >= 1 ? want[i-1] : 0);
            double tOut = share(len[i], want[i], i+1 <= n-2 ? want[i+1] : 0);
            trim[i] = Math.min(want[i], Math.min(tIn, tOut));
        }
        /* 4) émission : droites jusqu'aux amorces, arcs au rayon réel,
         * voie tenue jusqu'au SOMMET (puis la voie d'arrivée — passOut). */
        double cx = pis.get(0).x, cz = pis.get(0).z;
        out.add(new double[]{cx, cz, pis.get(0).passOut, 1});
        double total = 0;
        for (int i = 1; i < n; i++) {
            final int legPass = pis.get(i - 1).passOut;
            double[] a = d[i - 1];
            boolean curve = i < n - 1 && trim[i] > 1e-6;
            double ex = curve ? pis.get(i).x - a[0] * trim[i] : pis.get(i).x;
            double ez = curve ? pis.get(i).z - a[1] * trim[i] : pis.get(i).z;
            total += line(out, cx, cz, ex, ez, legPass, step, curve);
            cx = ex; cz = ez;
            if (curve) {
                /* Arc : de l'amorce d'entrée à celle de sortie. */
                double radius = trim[i] / tan[i];
                double[] b = d[i];
                double nx = -a[1], nz = a[0];            // normale gauche entrante
                double rel = nx * b[0] + nz * b[1];
                if (rel < 0) { nx = -nx; nz = -nz; }     // côté CONCAVE (intérieur de la courbe)
                double ox = cx + nx * radius, oz = cz + nz * radius;
                double vx = cx - ox, vz = cz - oz;
                double sgn = (-vz * a[0] + vx * a[1] > 0) ? 1 : -1;
                double sweep = defl[i];
                double arcLen = radius * sweep;
                int steps = Math.max(2, (int) Math.ceil(arcLen / step));
                /* Un point de rupture au plus tous les 60° d'arc. */
                int every = Math.max(1, (int) Math.ceil(steps / Math.max(1.0,
                        Math.ceil(sweep / Math.toRadians(60)))));
                for (int k = 1; k <= steps; k++) {
                    double th = sgn * sweep * k / steps;
                    double cth = Math.cos(th), sth = Math.sin(th);
                    double qx = ox + vx * cth - vz * sth, qz = oz + vx * sth + vz * cth;
                    /* Voie : ENTRÉE jusqu'au sommet (inclus), SORTIE après. */
                    int pass = k * 2 <= steps ? legPass : pis.get(i).passOut;
                    out.add(new double[]{qx, qz, pass, (k == steps || k % every == 0) ? 1 : 0});
                }
                total += arcLen;
                /* Dernier point calé exactement sur l'amorce de sortie. */
                cx = pis.get(i).x + b[0] * trim[i]; cz = pis.get(i).z + b[1] * trim[i];
                out.get(out.size()-1)[0] = cx; out.get(out.size()-1)[1] = cz;
                curves.add(new Curve(pis.get(i).orig, pis.get(i).x, pis.get(i).z,
                        radius, Math.toDegrees(defl[i]), arcLen, radius < minRadius - 0.5));
            }
        }
        out.get(out.size() - 1)[3] = 1;
        return new Result(out, curves, total);
    }

    /** Tangente allouée sur un tronçon : on fait avec l'espace ; si les
     *  deux tangentes ne rentrent pas, on prend une part PROPORTIONNELLE
     *  à la demande. */
    private static double share(double len, double want, double other) {
        if (want + other <= len) return want;
        return len * want / (want + other);
    }

    /** Pose une droite échantillonnée au pas donné ; renvoie sa longueur. */
    private static double line(List<double[]> out, double ax, double az,
                                double bx, double bz, int pass, double step, boolean breakAtEnd) {
        double l = Math.hypot(bx - ax, bz - az);
        int steps = Math.max(1, (int) Math.ceil(l / step));
        for (int k = 1; k <= steps; k++) {
            double t = (double) k / steps;
            if (l < 1e-6 && k == steps && !out.isEmpty()) break;
            out.add(new double[]{ax + (bx - ax) * t, az + (bz - az) * t, pass,
                                  (k == steps && breakAtEnd) ? 1 : 0});
        }
        return l;
    }

    private static double norm(double[] v) {
        double l = Math.hypot(v[0], v[1]);
        return l < 1e-9 ? 1 : l;
    }

    static double angle(double ax, double az, double bx, double bz) {
        return Math.acos(Math.max(-1, Math.min(1, ax * bx + az * bz)));
    }

    /* ===========================================================
     *   Guide de direction du dessin
     * =========================================================== */

    public record Snap(double x, double z, @Nullable String why) {
        @Nullable
        public String why() {
            return why;
        }
    }

    public static Snap snap(List<double[]> pts, double x, double z, double tolDeg) {
        return snap(pts, x, z, tolDeg, null);
    }

    /**
     * Guide de direction du dessin : aligne le segment en cours sur la
     * direction de base (dernier tronçon ou {@code baseDir}) — dans l'axe,
     * virage à 45° ou à 90° — sinon sur l'un des 8 caps cardinaux.
     *
     * @param tolDeg marge de verrouillage (tolérance de déviation)
     * @return endpoint ajusté + nom du cran s'il y a verrouillage
     */
    public static Snap snap(List<double[]> pts, double x, double z, double tolDeg,
                             @Nullable double[] baseDir) {
        if (pts.isEmpty()) return new Snap(x, z, null);
        double[] last = pts.get(pts.size() - 1);
        double dx = x - last[0], dz = z - last[1];
        double len = Math.hypot(dx, dz);
        if (len < 4) return new Snap(x, z, null);
        double cur = Math.atan2(dz, dx);
        double bestErr = Math.toRadians(tolDeg), best = Double.NaN;
        String why = null;
        if (pts.size() >= 2 || baseDir != null) {
            double base = baseDir != null
                    ? Math.atan2(baseDir[1], baseDir[0])
                    : Math.atan2(last[1] - pts.get(pts.size() - 2)[1],
                                  last[0] - pts.get(pts.size() - 2)[0]);
            double[] relAngles = {0, Math.PI / 4, -Math.PI / 4, Math.PI / 2, -Math.PI / 2};
            String[] labels = {"dans l'axe (ligne droite)", "virage à 45°",
                    "virage à 45°", "virage à 90°", "virage à 90°"};
            for (int k = 0; k < relAngles.length; k++) {
                double tol = k == 0 ? Math.toRadians(tolDeg * 1.5) : Math.toRadians(tolDeg);
                double e = Math.abs(wrap(cur - (base + relAngles[k])));
                if (e < tol && (why == null || e < bestErr)) {
                    bestErr = e; best = base + relAngles[k]; why = labels[k];
                    if (k == 0) break;
                }
            }
        }
        if (why == null) {
            String[] names = {"plein est", "sud-est", "plein sud", "sud-ouest",
                    "plein ouest", "nord-ouest", "plein nord", "nord-est"};
            for (int k = 0; k < 8; k++) {
                double ang = k * Math.PI / 4;
                double e = Math.abs(wrap(cur - ang));
                if (e < bestErr) { bestErr = e; best = ang; why = names[k]; }
            }
        }
        if (why == null) return new Snap(x, z, null);
        /* Projection du vrai curseur sur la ligne verrouillée. */
        double proj = len * Math.cos(cur - best);
        return new Snap(last[0] + Math.cos(best) * proj,
                         last[1] + Math.sin(best) * proj, why);
    }

    private static double wrap(double a) {
        while (a > Math.PI) a -= 2 * Math.PI;
        while (a < -Math.PI) a += 2 * Math.PI;
        return a;
    }
}
