package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoublePredicate;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Géométrie de creusement d'une route : section en voûte, voxels à creuser ou garnir
 * le long d'un tronçon, et repérage des portions qui passent en tunnel. */
public final class RoadBore {
    /** Espacement des lampes le long d'un tunnel. */
    public static final double LIGHT_EVERY = 8.0;
    /** Pas des tranches pour le test de couverture. */
    public static final double SLICE = 0.5;
    /** Hauteur dégagée au-dessus d'une tranchée à ciel ouvert. */
    public static final int OPEN_UP = 24;

    private RoadBore() {}

    /** Zones d'un voxel : intérieur du tunnel, revêtement, lampe, tranchée ouverte,
     * mur de tranchée, façade aux entrées. */
    public enum Zone { INNER, LINING, LIGHT, OPEN, WALL, FACADE }

    /** Section droite : demi-largeur `half`, hauteur des piédroits `wall`, flèche de la voûte `rise`. */
    public record Section(double half, double wall, double rise) {
        public double height() { return wall + rise; }
        /** Intérieur strict de la section. */
        public boolean inside(double lat, double h) {
            double a = Math.abs(lat);
            if (h <= 0 || a >= half) return false;
            if (h < wall) return true;
            double u = a / half, v = (h - wall) / rise;
            return u * u + v * v < 1.0;
        }
        /** Intérieur de la section élargie de `e` sur les côtés et la voûte. */
        public boolean insideGrown(double lat, double h, double e) {
            double a = Math.abs(lat);
            if (h <= -0.01 || a >= half + e) return false;
            if (h < wall) return true;
            double u = a / (half + e), v = (h - wall) / (rise + e);
            return u * u + v * v < 1.0;
        }
    }

    /** Section d'une route : sa demi-largeur plus un bloc, piédroits à la hauteur libre plus un. */
    public static Section section(RoadType type, int clearance) {
        double half = type.halfWidth() + 1.0;
        double wall = clearance + 1.0;
        double rise = Math.max(2.5, Math.min(6.0, half * 0.45));
        return new Section(half, wall, rise);
    }

    /** Segments par mètre : périmètre approché de la section rapporté à 24,
     * arrondi au quart, au moins 1. */
    public static double segmentsPerMeter(Section sec) {
        double semi = Math.PI * Math.sqrt((sec.half() * sec.half() + sec.rise() * sec.rise()) / 2.0);
        double perimeter = 2.0 * sec.wall() + semi + 2.0;
        return Math.max(1.0, Math.round(perimeter / 24.0 * 4.0) / 4.0);
    }

    /** Un voxel : position, zone, abscisse le long du tronçon, décalage latéral, hauteur sur la chaussée. */
    public record Cell(BlockPos pos, Zone zone, double s, double lat, double h) {}

    static double roadY(TrackSegment seg, double at) {
        return RoadLayout.quantize(seg.posAt(at).y);
    }

    /** Voxels à traiter pour un tronçon ; `covered` dit si une abscisse est en tunnel. */
    public static List<Cell> cells(TrackSegment seg, Section sec, DoublePredicate covered, double phase) {
        double len = seg.length();
        double reach = sec.half() + 2.2;
        int top = (int) Math.ceil(sec.height() + 2.0);
        int n = Math.max(1, (int) Math.ceil(len / 0.25));
        // Pour chaque colonne, l'échantillon le plus proche dans l'axe : {écart, abscisse, lat, y route, projection}
        Map<Long, double[]> best = new HashMap<>();
        for (int i = 0; i <= n; i++) {
            double at = len * i / n;
            Vec3 c = seg.posAt(at);
            Vec3 t = seg.tangentAt(at);
            double ry = roadY(seg, at);
            double hl = Math.hypot(t.x, t.z);
            double tx = hl < 1e-9 ? 0.0 : t.x / hl;
            double tz = hl < 1e-9 ? 1.0 : t.z / hl;
            double nx = -tz;
            double nz = tx;
            for (double l = -reach; l <= reach + 1e-9; l += 0.4) {
                int bx = (int) Math.floor(c.x + nx * l);
                int bz = (int) Math.floor(c.z + nz * l);
                double dx = bx + 0.5 - c.x;
                double dz = bz + 0.5 - c.z;
                double off = Math.abs(dx * tx + dz * tz);
                double lat = dx * nx + dz * nz;
                long k = BlockPos.asLong(bx, 0, bz);
                double[] b = best.get(k);
                if (b == null || off < b[0]) {
                    best.put(k, new double[]{off, at, lat, ry, c.x * tx + c.z * tz});
                }
            }
        }
        Map<Long, Boolean> cache = new HashMap<>();
        DoublePredicate cov = x -> cache.computeIfAbsent(Math.round(x / SLICE), key -> covered.test(key * SLICE));
        List<Cell> out = new ArrayList<>();
        Set<Long> used = new HashSet<>();
        for (Map.Entry<Long, double[]> e : best.entrySet()) {
            double[] v = e.getValue();
            if (v[0] > 0.75) continue;
            int bx = BlockPos.getX(e.getKey());
            int bz = BlockPos.getZ(e.getKey());
            double s = v[1];
            double lat = v[2];
            double ry = v[3];
            // En tunnel seulement si la tranche entière est couverte
            boolean in = cov.test(Math.floor(s / SLICE) * SLICE) && cov.test(Math.floor(s / SLICE) * SLICE + SLICE);
            int y0 = (int) Math.floor(ry);
            int y1 = y0 + top + (in ? 0 : OPEN_UP);
            for (int by = y0; by <= y1; by++) {
                double h = by + 0.5 - ry;
                Zone z = null;
                if (in) {
                    if (sec.inside(lat, h)) {
                        z = Zone.INNER;
                    } else if (sec.insideGrown(lat, h, 1.0)) {
                        double along = phase + v[4];
                        double m = (along % LIGHT_EVERY + LIGHT_EVERY) % LIGHT_EVERY;
                        // Appliques sur les piédroits, puis plafonnier à mi-pas
                        boolean lamp = m < 0.6 && h > sec.wall() - 1.6 && h < sec.wall() - 0.4
                                && Math.abs(lat) > sec.half() - 0.2
                                || m >= 4.0 && m < 4.6 && Math.abs(lat) < 0.6 && h > sec.height() - 0.6;
                        z = lamp ? Zone.LIGHT : Zone.LINING;
                    }
                } else if (h > 0.0) {
                    double a = Math.abs(lat);
                    if (a < sec.half()) {
                        z = Zone.OPEN;
                    } else if (a < sec.half() + 1.0) {
                        z = Zone.WALL;
                    }
                }
                if (z != null) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    used.add(p.asLong());
                    out.add(new Cell(p, z, s, lat, h));
                }
            }
        }
        // Façades : une tranche d'un bloc à chaque entrée de tunnel, autour de la section
        double R = sec.half() + 2.0;
        int ns = (int) Math.floor(len / SLICE + 1e-9);
        for (int i = 0; i <= ns; i++) {
            double m = i * SLICE;
            if (!cov.test(m)) continue;
            int dir = !cov.test(m - SLICE) ? 1 : !cov.test(m + SLICE) ? -1 : 0;
            if (dir == 0) continue;
            Vec3 c = seg.posAt(Math.min(len, m));
            Vec3 t = seg.tangentAt(Math.min(len, m));
            double ry = roadY(seg, Math.min(len, m));
            double hl = Math.hypot(t.x, t.z);
            double tx = t.x / hl;
            double tz = t.z / hl;
            double nx = -tz;
            double nz = tx;
            int r = (int) Math.ceil(R + 2.0);
            for (int bx = (int) Math.floor(c.x) - r; bx <= (int) Math.floor(c.x) + r; bx++) {
                for (int bz = (int) Math.floor(c.z) - r; bz <= (int) Math.floor(c.z) + r; bz++) {
                    double dx = bx + 0.5 - c.x;
                    double dz = bz + 0.5 - c.z;
                    double along = (dx * tx + dz * tz) * dir;
                    double lat = dx * nx + dz * nz;
                    if (along < 0.0 || along >= 1.0 || Math.abs(lat) > R) continue;
                    for (int by = (int) Math.floor(ry); by <= (int) Math.floor(ry + sec.height() + 2.0); by++) {
                        double h = by + 0.5 - ry;
                        if (sec.inside(lat, h) || h <= 0.0) continue;
                        BlockPos p = new BlockPos(bx, by, bz);
                        if (used.add(p.asLong())) {
                            out.add(new Cell(p, Zone.FACADE, m, lat, h));
                        }
                    }
                }
            }
        }
        out.sort(Comparator.comparingDouble(Cell::s).thenComparingInt(cell -> -cell.pos().getY()));
        return out;
    }

    /** Portions [début, fin] du tronçon où le terrain dépasse la route de plus de `deep`. */
    public static List<double[]> tunnelSpans(TrackSegment seg, IntBinaryOperator groundTop, double deep) {
        double len = seg.length();
        int n = Math.max(1, (int) Math.ceil(len));
        boolean[] d = new boolean[n + 1];
        for (int i = 0; i <= n; i++) {
            double at = len * i / n;
            Vec3 c = seg.posAt(at);
            d[i] = groundTop.applyAsInt((int) Math.floor(c.x), (int) Math.floor(c.z)) - RoadLayout.quantize(c.y) > deep;
        }
        List<double[]> spans = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            if (!d[i]) continue;
            int j = i;
            while (j + 1 <= n && d[j + 1]) j++;
            double a = len * i / n;
            double b = len * j / n;
            // Fusionne avec la portion précédente si l'écart est court
            if (!spans.isEmpty() && a - spans.get(spans.size() - 1)[1] < 6.0) {
                spans.get(spans.size() - 1)[1] = b;
            } else {
                spans.add(new double[]{a, b});
            }
            i = j;
        }
        spans.removeIf(span -> span[1] - span[0] < 4.0);
        for (double[] sp : spans) {
            sp[0] = Math.max(0.0, sp[0] - 1.0);
            sp[1] = Math.min(len, sp[1] + 1.0);
        }
        // Colle aux extrémités du tronçon quand elles sont proches
        for (double[] sp : spans) {
            if (sp[0] < 3.0) sp[0] = 0.0;
            if (len - sp[1] < 3.0) sp[1] = len;
        }
        return spans;
    }
}
