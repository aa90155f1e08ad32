/*
 * Computes the block cells of a tunnel swept along a TrackSegment. cells samples cross-sections
 * every quarter block and classifies each nearby block as interior, lining ring, floor or lamp
 * against a circular Profile, keeping for each block the closest section. withPortals takes those
 * cells and a coverage predicate: covered ring becomes shell, uncovered ring becomes cut, and a
 * one-block facade with a round opening is added at each covered end. The chunk methods split a
 * segment into fixed-length pieces, equal pieces, or pieces aligned with the ends of a reference
 * list. Results are ordered by track abscissa, then from top to bottom.
 */
package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoublePredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Géométrie de tunnel : cellules du tube, de l'anneau, du radier, des
 * lampes, et façades aux bouches.
 */
public final class TunnelBore {
    public static final double LINING = 1.0;
    public static final double LIGHT_EVERY = 12.0;

    private TunnelBore() {}
    /** Gabarit du tube : décalage latéral de l'axe, hauteur du centre de la
     *  voûte au-dessus de la voie, rayon libre. */
    public record Profile(double latOff, double center, double clear) {
        public static final double SPRING = 1.1;
        /** Limite haute de la paroi pleine (sous la voûte). */
        public double wall() { return clear - 0.75; }
    }
    /** Petit profil (voie seule). */
    public static final Profile SINGLE = new Profile(0, 2.9, 3.4);

    /** Profil jumelé, plus haut et plus large, décalé de {@code latOff}. */
    public static Profile pair(double latOff) { return new Profile(latOff, 3.3, 5.3); }

    // Valeurs du petit profil :
    public static final double CENTER = SINGLE.center(), RADIUS = SINGLE.clear();
    /**
     * Grid step for the coverage tests and for the facade search along the segment.
     */
    public static final double SLICE  = 0.5;
    /**
     * Target piece length for chunks(TrackSegment).
     */
    public static final double STEP   = 6.0;

    /**
     * cells produces INNER, RING, FLOOR and LIGHT; SHELL, CUT and FACADE come only from
     * withPortals.
     */
    public enum Zone { INNER, RING, FLOOR, LIGHT, SHELL, CUT, FACADE }

    /** Demi-taille de la façade en coupe : rayon libre + 2 blocs. */
    public static double facadeHalf(Profile pr) { return pr.clear() + 1.0 + 1.0; }

    /**
     * Cellules du tube avec bouches : l'anneau couvert ({@code covered}) devient
     * SHELL, l'anneau à découvert devient CUT (au-dessus du radier), et une
     * façade d'un bloc d'épaisseur est posée à chaque extrémité couverte.
     */
    public static List<Cell> withPortals(TrackSegment seg, Profile pr, java.util.function.DoublePredicate covered) {
        double len = seg.length();
        List<Cell> base = cells(seg, pr);
        // couverture mémorisée par tranche de SLICE
        java.util.Map<Long, Boolean> cache = new java.util.HashMap<>();
        // Coverage is memoised per rounded slice index and tested at the grid value k*SLICE rather
        // than at x; x=1.3 gives k=3 and tests 1.5.
        java.util.function.DoublePredicate cov = x ->
                cache.computeIfAbsent(Math.round(x / SLICE), k -> covered.test(k * SLICE));
        List<Cell> out = new java.util.ArrayList<>();
        Set<Long> used = new HashSet<>();
        for (Cell c : base) {
            used.add(c.pos().asLong());
            // INNER and FLOOR cells pass through unchanged whether covered or not.
            if (c.zone() != Zone.RING && c.zone() != Zone.LIGHT) { out.add(c); continue; }
            double g0 = Math.floor(c.s() / SLICE) * SLICE;
            // A ring cell counts as covered only if both ends of its slice are; s=2.7 gives g0=2.5
            // and tests 2.5 and 3.0.
            boolean in = cov.test(g0) && cov.test(g0 + SLICE);
            // Uncovered ring and lamp cells become CUT only when more than 0.2 above the track;
            // lower ones are dropped.
            if (!in) { if (c.h() > 0.2) out.add(new Cell(c.pos(), Zone.CUT, c.s(), c.lat(), c.h())); continue; }
            out.add(c.zone() == Zone.RING ? new Cell(c.pos(), Zone.SHELL, c.s(), c.lat(), c.h()) : c);
        }
        // façades : aux abscisses couvertes dont un voisin ne l'est pas
        double R = facadeHalf(pr);
        // The 1e-9 keeps a length such as 6.0 from losing its last grid point to rounding.
        int ns = (int) Math.floor(len / SLICE + 1e-9);
        for (int i = 0; i <= ns; i++) {
            double m = i * SLICE, d = 0.5;
            boolean here = cov.test(m);
            if (!here) continue;
            // sens vers l'intérieur du tunnel (1 : bout d'entrée, -1 : bout de sortie)
            int dir = !cov.test(m - d) ? 1 : !cov.test(m + d) ? -1 : 0;
            if (dir == 0) continue;
            Vec3 c = seg.posAt(m), t = seg.tangentAt(m);
            double hl = Math.hypot(t.x, t.z), tx = t.x / hl, tz = t.z / hl;
            // The tangent rotated a quarter turn in the horizontal plane gives the lateral axis.
            double nx = -tz, nz = tx;
            int bed = TrackFill.level(c.y);
            int r = (int) Math.ceil(R + 2);
            for (int bx = (int) Math.floor(c.x) - r; bx <= (int) Math.floor(c.x) + r; bx++)
                for (int bz = (int) Math.floor(c.z) - r; bz <= (int) Math.floor(c.z) + r; bz++) {
                    double dx = bx + 0.5 - c.x, dz = bz + 0.5 - c.z;
                    double along = (dx * tx + dz * tz) * dir;
                    double lat = dx * nx + dz * nz;
                    // Keeps blocks from 0 to under 1 block inward of the facade point and within R
                    // laterally of the offset axis.
                    if (along < 0 || along >= 1 || Math.abs(lat - pr.latOff()) > R) continue;
                    for (int by = bed; by <= (int) Math.floor(c.y + pr.center() + R); by++) {
                        double h = by + 0.5 - c.y;
                        // Blocks inside the clear circle form the opening, so the facade is a
                        // square frame with a round hole, from the bed up to center+R.
                        if (Math.hypot(lat - pr.latOff(), h - pr.center()) <= pr.clear()) continue;
                        BlockPos p = new BlockPos(bx, by, bz);
                        // used already holds every tube cell, so a facade block never replaces a
                        // tube cell or repeats one.
                        if (used.add(p.asLong())) out.add(new Cell(p, Zone.FACADE, m, lat, h));
                    }
                }
        }
        out.sort(java.util.Comparator.comparingDouble(Cell::s).thenComparingInt(c -> -c.pos().getY()));
        return out;
    }

    public record Cell(BlockPos pos, Zone zone, double s, double lat, double h) {}

    /** Cellules du tube : intérieur, anneau, radier et lampes. */
    public static List<Cell> cells(TrackSegment seg) { return cells(seg, SINGLE); }
    public static List<Cell> cells(TrackSegment seg, Profile pr) { return cells(seg, pr, 0); }
    /** {@code phase} décale le pas des lampes le long de la voie. */
    public static List<Cell> cells(TrackSegment seg, Profile pr, double phase) {
        double CENTER = pr.center(), RADIUS = pr.clear(), OFF = pr.latOff();
        double len = seg.length();
        // Clear radius, one block of ring, 0.8 margin, plus the lateral offset; for SINGLE that is
        // 3.4+1.8=5.2.
        double reach = RADIUS + 1.0 + 0.8 + Math.abs(OFF);   // anneau + marge
        // Quarter-block spacing with at least one interval, so both ends of the segment are
        // sampled.
        int n = Math.max(1, (int) Math.ceil(len / 0.25));
        Map<Long, double[]> best = new HashMap<>();   // off, at, lat, h, bedY, abscisse monde
        for (int i = 0; i <= n; i++) {
            double at = len * i / n;
            Vec3 c = seg.posAt(at), t = seg.tangentAt(at);
            double hl = Math.hypot(t.x, t.z), tx = hl < 1e-9 ? 0 : t.x / hl, tz = hl < 1e-9 ? 1 : t.z / hl;
            double nx = -tz, nz = tx;
            int bed = TrackFill.level(c.y);
            // Lateral steps of 0.4, under one block, so every block crossed by the normal line is
            // hit.
            for (double l = -reach; l <= reach + 1e-9; l += 0.4) {
                int bx = (int) Math.floor(c.x + nx * l), bz = (int) Math.floor(c.z + nz * l);
                for (int by = bed - 1; by <= (int) Math.floor(c.y + CENTER + RADIUS + 1.0 + 0.5); by++) {
                    double dx = bx + 0.5 - c.x, dz = bz + 0.5 - c.z;
                    double off = Math.abs(dx * tx + dz * tz);
                    double lat = dx * nx + dz * nz, h = by + 0.5 - c.y;
                    long k = BlockPos.asLong(bx, by, bz);
                    double[] b = best.get(k);
                    // Each block keeps the section whose centre is nearest along the tangent; v[5]
                    // is that centre projected on the tangent, used for lamp spacing.
                    if (b == null || off < b[0]) best.put(k, new double[]{off, at, lat, h, bed, (c.x * tx + c.z * tz)});
                }
            }
        }
        List<Cell> out = new ArrayList<>();
        for (var e : best.entrySet()) {
            double[] v = e.getValue();
            // Blocks more than 0.75 along the track from every section are dropped.
            if (v[0] > 0.75) continue;          // trop loin de tout échantillon
            BlockPos p = BlockPos.of(e.getKey());
            // distance à l'axe du tube (latOff inclus)
            double lat = v[2], h = v[3], d = Math.hypot(lat - OFF, h - CENTER);
            int bed = (int) v[4];
            Zone z;
            // Below the bed only the row bed-1 within the clear radius laterally becomes FLOOR.
            if (p.getY() < bed) {
                if (p.getY() != bed - 1 || Math.abs(lat - OFF) > RADIUS) continue;
                z = Zone.FLOOR;
            } else if (d <= RADIUS)     z = Zone.INNER;
            else if (d <= RADIUS + 1) {
                // lampes tous les 12 blocs, sur les flancs, au-dessus du centre
                double along = phase + v[5];
                // The double modulo folds negatives into [0,12): along=-11.7 gives 0.3, a lamp
                // band; height and lateral limits keep lamps on the upper flanks.
                boolean lamp = (along % 12 + 12) % 12 < 0.6 && h > CENTER + 1 && h < CENTER + 2.4
                        && Math.abs(lat - OFF) > 1.2;
                z = lamp ? Zone.LIGHT : Zone.RING;
            } else continue;
            out.add(new Cell(p, z, v[1], lat, h));
        }
        out.sort(java.util.Comparator.comparingDouble(Cell::s).thenComparingInt(c -> -c.pos().getY()));
        return out;
    }

    /** Découpe en n morceaux de longueur égale. */
    public static List<TrackSegment> chunks(TrackSegment s, int n) {
        List<TrackSegment> out = new java.util.ArrayList<>();
        TrackSegment rest = s;
        // Each split takes rest/k, so a length of 9 with n=3 gives 3 of 9, then 3 of 6, leaving 3;
        // n of 1 or less returns the segment whole.
        for (int k = n; k > 1; k--) {
            TrackSegment[] two = rest.split(rest.length() / k);
            out.add(two[0]);
            rest = two[1];
        }
        out.add(rest);
        return out;
    }

    /** Découpe au droit de la fin (p3) de chaque morceau de {@code ref} sauf
     *  le dernier, en ignorant les coupes à moins de 0,3 d'un bout. */
    public static List<TrackSegment> chunksFacing(TrackSegment s, List<TrackSegment> ref) {
        List<TrackSegment> out = new java.util.ArrayList<>();
        TrackSegment rest = s;
        for (int k = 0; k + 1 < ref.size(); k++) {
            // The first value of nearest is used as the split abscissa on the remaining segment;
            // skipped cuts mean out can have fewer pieces than ref.
            double at = rest.nearest(ref.get(k).p3)[0];
            if (at < 0.3 || at > rest.length() - 0.3) continue;
            TrackSegment[] two = rest.split(at);
            out.add(two[0]);
            rest = two[1];
        }
        out.add(rest);
        return out;
    }

    /** Morceaux de STEP ; le dernier fait au plus 1,25 × STEP. */
    public static List<TrackSegment> chunks(TrackSegment s) {
        List<TrackSegment> out = new java.util.ArrayList<>();
        TrackSegment rest = s;
        // Splits while longer than 7.5: 13 gives 6 and 7, while 14 gives 6, 6 and a short 2.
        while (rest.length() > STEP * 1.25) {
            TrackSegment[] two = rest.split(STEP);
            out.add(two[0]);
            rest = two[1];
        }
        out.add(rest);
        return out;
    }

}
