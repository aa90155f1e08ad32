package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Optimiseur du profil vertical d'un tracé : programmation dynamique (Viterbi sur une grille
 * d'altitudes) qui minimise le coût de remblai, de déblai et de tunnel sous une pente bornée.
 *
 * <p>Géométrie pure, sans Minecraft. Distance curviligne cumulée {@code s[]}.</p>
 */
public final class ProfileOptimizer {
    private ProfileOptimizer() {}
    /** Mode par point : automatique, tunnel forcé, tunnel interdit. */
    public static final int AUTO = 0, FORCE_TUNNEL = 1, NO_TUNNEL = 2;

    public record Params(double grade, boolean road, double cutFree, double tunnelCost, double maxFill, double tol) {}
    /** y : altitude de l'axe. tunnel : vrai là où le point est enfoui sous le sol. */
    public record Result(double[] y, boolean[] tunnel) {}

    private static final double BIG = 10_000;

    /** Coût d'un point de l'axe : remblai au-dessus du sol, déblai à ciel ouvert jusqu'à
     *  cutFree pour une route, tunnel au-delà. */
    static double cost(double y, double top, int mode, Params p) {
        double d = y - top;
        if (d >= -p.tol()) {                                   // en hauteur / affleure
            double c = d + 0.03 * d * d;
            return mode == FORCE_TUNNEL ? c + 100 : c;
        }
        double u = -d;                                         // profondeur d'enfouissement
        if (p.road() && u <= p.cutFree()) {                    // déblai à ciel ouvert : linéaire
            double c = 1.5 * u;
            return mode == FORCE_TUNNEL ? c + 100 : c;
        }
        if (mode == NO_TUNNEL) return BIG + u;                 // tunnel interdit
        if (mode == FORCE_TUNNEL) return 0.2 * u;              // tunnel forcé
        return p.tunnelCost() + 0.3 * u;                       // tunnel
    }

    /** Résout le profil puis interdit les tunnels automatiques plus courts que minTunnel
     *  (avec une marge de 3 points) et recalcule, jusqu'à trois passes. */
    public static Result solve(double[] s, double[] top, int[] mode, double startY, double endY, Params p, double minTunnel) {
        int[] m = mode.clone();
        Result r = solve(s, top, m, startY, endY, p);
        for (int pass = 0; pass < 3; pass++) {
            boolean redo = false;
            int n = s.length;
            for (int i = 0; i < n; i++) {
                if (!r.tunnel()[i]) continue;
                int j = i;
                while (j + 1 < n && r.tunnel()[j + 1]) j++;
                boolean forced = false;
                for (int k = i; k <= j; k++) forced |= m[k] == FORCE_TUNNEL;
                if (!forced && s[j] - s[i] < minTunnel) {
                    for (int k = Math.max(0, i - 3); k <= Math.min(n - 1, j + 3); k++)
                        if (m[k] == AUTO) m[k] = NO_TUNNEL;
                    redo = true;
                }
                i = j;
            }
            if (!redo) break;
            r = solve(s, top, m, startY, endY, p);
        }
        return r;
    }

    public static Result solve(double[] s, double[] top, int[] mode, double startY, double endY, Params p) {
        int n = s.length; if (n < 2) return new Result(top.clone(), new boolean[n]);
        double ds = (s[n - 1] - s[0]) / (n - 1);
        double maxStep = p.grade() * ds;                       // variation d'alt max par nœud
        // Plage d'altitudes : enveloppe du sol et des ancres de début/fin.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (double t : top) { lo = Math.min(lo, t); hi = Math.max(hi, t); }
        if (!Double.isNaN(startY)) { lo = Math.min(lo, startY); hi = Math.max(hi, startY); }
        if (!Double.isNaN(endY)) { lo = Math.min(lo, endY); hi = Math.max(hi, endY); }
        lo = Math.floor(lo - 40); hi = Math.ceil(hi + 30);     // marge pour descendre sous le sol
        int K = 2; double q = maxStep / K;                     // K pas de grille par pente maximale
        int H = (int) Math.ceil((hi - lo) / q) + 1;
        // Grille limitée à 12001 niveaux : on élargit le pas et on réduit K en conséquence.
        if (H > 12000) { H = 12001; q = (hi - lo) / (H - 1); K = Math.max(1, (int) Math.floor(maxStep / q)); }

        float[] cur = new float[H], nxt = new float[H];
        // Décalage d'altitude vers le prédécesseur retenu, pour la remontée.
        byte[] back = new byte[n * H];
        for (int h = 0; h < H; h++) {
            double y = lo + h * q;
            cur[h] = (float) (cost(y, top[0], mode[0], p) * ds * 0.5);
            // ancre de début stricte ; sinon départ au niveau du sol
            if (!Double.isNaN(startY) ? Math.abs(y - startY) > q * 0.51 : !nearGround(y, top[0], p))
                cur[h] = Float.MAX_VALUE;
        }
        for (int i = 1; i < n; i++) {
            double w = (i == n - 1) ? ds * 0.5 : ds;
            int base = i * H;
            for (int h = 0; h < H; h++) {
                float best = Float.MAX_VALUE; int bd = 0;
                for (int d = -K; d <= K; d++) {
                    int k = h + d; if (k < 0 || k >= H) continue;
                    float c = cur[k];
                    // À coût égal, préférer la plus petite variation d'altitude.
                    if (c < best || (c == best && Math.abs(d) < Math.abs(bd))) { best = c; bd = d; }
                }
                if (best == Float.MAX_VALUE) { nxt[h] = Float.MAX_VALUE; }
                else {
                    nxt[h] = (float) (best + cost(lo + h * q, top[i], mode[i], p) * w
                            + Math.abs(bd) * 1e-4); // légère pénalité de pente pour départager
                    back[base + h] = (byte) bd;
                }
            }
            float[] t = cur; cur = nxt; nxt = t;
        }
        // fin au nœud valide le moins cher pour atteindre l'ancre de fin
        int hb = -1; float best = Float.MAX_VALUE;
        for (int h = 0; h < H; h++) {
            double y = lo + h * q;
            if (!Double.isNaN(endY) ? Math.abs(y - endY) > q * 0.51 : !nearGround(y, top[n - 1], p)) continue;
            if (cur[h] < best) { best = cur[h]; hb = h; }
        }
        if (hb < 0) for (int h = 0; h < H; h++) if (cur[h] < best) { best = cur[h]; hb = h; } // repli
        // remonte
        double[] y = new double[n]; int h = hb;
        for (int i = n - 1; i >= 0; i--) { y[i] = lo + h * q; if (i > 0) h += back[i * H + h]; }
        if (!Double.isNaN(startY)) y[0] = startY;
        if (!Double.isNaN(endY) && Math.abs(y[n - 1] - endY) < q) y[n - 1] = endY;
        boolean[] tun = new boolean[n];
        for (int i = 0; i < n; i++) tun[i] = underground(y[i], top[i], p);
        // Comble les courtes interruptions de tunnel : 4 m pour une route, 10 m pour le rail.
        cleanSpans(tun, s, p.road() ? 4 : 10);
        return new Result(y, tun);
    }

    static boolean nearGround(double y, double top, Params p) { return y >= top - p.tol() && y <= top + 1; }
    public static boolean underground(double y, double top, Params p) {
        double u = top - y;                                     // profondeur d'enfouissement
        // Route : tunnel seulement au-delà de la profondeur de déblai libre.
        return p.road() ? u > p.cutFree() + 0.01 : u > p.tol();
    }

    /** Marque en tunnel les points entre deux points en tunnel distants de moins de minGap. */
    static void cleanSpans(boolean[] tun, double[] s, double minGap) {
        int n = tun.length; int last = -1;
        for (int i = 0; i < n; i++) if (tun[i]) {
            if (last >= 0 && last < i - 1 && s[i] - s[last] < minGap) for (int k = last + 1; k < i; k++) tun[k] = true;
            last = i;
        }
    }

    /** Coupe le profil en pièces rectilignes {début, fin, tunnel ? 1 : 0}, en coupant aux entrées
     *  et sorties de tunnel. */
    public static List<int[]> pieces(double[] s, double[] y, double[] top, boolean[] tunnel, double tol, double groundTol, double maxLen, boolean road) {
        return pieces(s, y, top, tunnel, tol, groundTol, maxLen, maxLen, road);
    }
    /** Variante avec une longueur maximale distincte pour les pièces en tunnel. */
    public static List<int[]> pieces(double[] s, double[] y, double[] top, boolean[] tunnel, double tol, double groundTol, double maxLen, double maxTunnel, boolean road) {
        return pieces(s, y, top, tunnel, tol, groundTol, maxLen, maxTunnel, road, new int[0]);
    }
    /** Variante avec des points de coupure imposés. */
    public static List<int[]> pieces(double[] s, double[] y, double[] top, boolean[] tunnel, double tol, double groundTol, double maxLen, double maxTunnel, boolean road, int[] breaks) {
        int n = s.length;
        TreeSet<Integer> bounds = new TreeSet<>();
        bounds.add(0); bounds.add(n - 1);
        for (int b : breaks) if (b > 0 && b < n - 1) bounds.add(b);
        for (int i = 1; i < n; i++) {
            if (tunnel[i] && !tunnel[i - 1]) bounds.add(i - 1);
            if (!tunnel[i] && tunnel[i - 1]) bounds.add(i);
        }
        List<int[]> out = new ArrayList<>();
        Integer r0 = bounds.first();
        for (Integer r1 = bounds.higher(r0); r1 != null; r1 = bounds.higher(r1)) {
            boolean tn = tunnel[Math.min(r0 + 1, r1)] || tunnel[r0] && tunnel[r1];
            int a = r0;
            while (a < r1) {
                int b; int ok = a + 1;
                for (b = a + 1; b <= r1; b++) {
                    if (s[b] - s[a] > (tn ? maxTunnel : maxLen) + 1e-6) break;
                    if (!fits(s, y, top, tn, a, b, tol, groundTol, road)) break;
                    ok = b;
                }
                out.add(new int[]{a, ok, tn ? 1 : 0});
                a = ok;
            }
            r0 = r1;
        }
        return out;
    }
    /** Vrai si la droite de a à b suit le profil à tol près et, hors route et hors tunnel,
     *  ne passe pas plus de groundTol sous le sol. */
    private static boolean fits(double[] s, double[] y, double[] top, boolean tn, int a, int b, double tol, double groundTol, boolean road) {
        double ya = y[a], yb = y[b], L = s[b] - s[a];
        for (int k = a + 1; k < b; k++) {
            double v = ya + (yb - ya) * (s[k] - s[a]) / L;
            if (Math.abs(v - y[k]) > tol) return false;
            if (!road && !tn && v < top[k] - groundTol) return false;
        }
        return true;
    }
}
