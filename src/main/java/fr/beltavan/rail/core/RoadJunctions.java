package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Road junction modelling: per-road signed-distance fields with end caps,
 * blended into intersections with a smooth minimum, plus the painted decals,
 * give-way stripes and cell lists derived from the blended field, and the
 * click helpers for drawing a side road onto an existing road.
 *
 * <p>Pure functions of the road set. Distances are metres to the nearest point
 * of the ribbon (centreline distance minus half-width).
 */
public final class RoadJunctions {

    private RoadJunctions() {
    }

    // ── Band widths beside the carriageway ──────────────────────────────────

    public static final double SHOULDER_W = 1.0;
    public static final double GRASS_W = 1.7;
    static final double JOIN = 2.6;
    static final double MAX_DY = 1.5;

    // ── Topology ────────────────────────────────────────────────────────────

    public enum Kind { T, MERGE, FORK, CROSS }

    /** A road as the planner/generator holds it. */
    public record Road(int id, TrackSegment seg, RoadType type) {
    }

    /**
     * Per-road junction field: the road's centreline sampled every half metre
     * in X,Z, plus an end-cap mode at each endpoint.
     */
    public static final class Field {
        public final int id;
        public final RoadType type;
        public final TrackSegment seg;
        public final double hw;
        final double[] x, z, y, s;
        final int n;
        /** 0 flat cap, 1 open end, 2 gore taper. */
        static final int FLAT = 0, OPEN = 1, TAPER = 2;
        /** mode[0]/ext[0] = start end, [1] = end. ext = cap cutoff beyond the end. */
        final int[] mode = new int[2];
        final double[] ext = new double[2];
        /** Taper only: sign = side of the host road, len = longitudinal run. */
        final double[] taperSide = new double[2], taperLen = new double[2];
        /** Priority rank (higher is more main). */
        public int rank;

        final double minX, maxX, minZ, maxZ;
        static final double FAR = 1e6;

        Field(Road r) {
            this.id = r.id();
            this.type = r.type();
            this.seg = r.seg();
            this.hw = type.halfWidth();

            double len = seg.length();
            n = Math.max(2, (int) Math.ceil(len / 0.5) + 1);
            x = new double[n];
            z = new double[n];
            y = new double[n];
            s = new double[n];
            double loX = Double.MAX_VALUE, hiX = -Double.MAX_VALUE, loZ = Double.MAX_VALUE, hiZ = -Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                s[i] = len * i / (n - 1);
                Vec3 p = seg.posAt(s[i]);
                x[i] = p.x;
                z[i] = p.z;
                y[i] = p.y;
                loX = Math.min(loX, p.x);
                hiX = Math.max(hiX, p.x);
                loZ = Math.min(loZ, p.z);
                hiZ = Math.max(hiZ, p.z);
            }
            minX = loX;
            maxX = hiX;
            minZ = loZ;
            maxZ = hiZ;
        }

        Field copy() {
            Field f = new Field(new Road(id, seg, type));
            for (int e = 0; e < 2; e++) {
                f.mode[e] = mode[e];
                f.ext[e] = ext[e];
                f.taperSide[e] = taperSide[e];
                f.taperLen[e] = taperLen[e];
            }
            return f;
        }

        /**
         * End-cap value and gradient beyond endpoint e: an open end never
         * bounds the ribbon, a taper narrows it toward one side over
         * {@code taperLen}, otherwise a flat cap sits {@code ext} past the end.
         * @return {F, Fx, Fz}
         */
        private double[] cap(int e, double o, double la, double tx, double tz, double nx, double nz) {
            switch (mode[e]) {
                case OPEN -> {
                    return new double[] {FAR, tx, tz};
                }
                case TAPER -> {
                    double sa = taperSide[e];
                    double lt = taperLen[e];
                    //  · the edge on the host's side;
                    double u = la * sa;
                    double fin = u - hw;
                    //  · the opposite edge, closing in over the taper length;
                    double fout = -hw + 2.0 * hw * Math.min(o / lt, 1.0) - u;
                    //  · a flat cut past the end of the taper.
                    double flen = o - lt;
                    if (fin >= fout && fin >= flen) return new double[] {fin, nx * sa, nz * sa};
                    if (fout >= flen) {
                        // Unit gradient of the sloped edge.
                        double gx = -nx * sa + tx * 2.0 * hw / lt;
                        double gz = -nz * sa + tz * 2.0 * hw / lt;
                        double gl = Math.hypot(gx, gz);
                        return new double[] {fout / gl, gx / gl, gz / gl};
                    }
                    return new double[] {flen, tx, tz};
                }
                default -> {
                    double fl = Math.abs(la) - hw;
                    double fo = o - ext[e];
                    return fl >= fo
                            ? new double[] {fl, nx * Math.signum(la), nz * Math.signum(la)}
                            : new double[] {fo, tx, tz};
                }
            }
        }

        /**
         * {F, station, lat, gx, gz}: the ribbon signed distance, the station
         * of the nearest centreline point (the end station beyond an
         * endpoint), the signed lateral offset on the local normal
         * (+ = left of travel) and the horizontal unit gradient.
         */
        public double[] eval(double px, double pz) {
            double ox = Math.max(0, Math.max(minX - px, px - maxX));
            double oz = Math.max(0, Math.max(minZ - pz, pz - maxZ));
            double far = Math.hypot(ox, oz) - hw - Math.max(Math.max(ext[0], ext[1]),
                    Math.max(taperLen[0], taperLen[1]));
            if (far > 12) return new double[] {far, 0, far, 0, 0};

            int bi = 0;
            double bt = 0, bd = Double.MAX_VALUE;
            for (int i = 0; i < n - 1; i++) {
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
            double tx = l < 1e-9 ? 1 : dx / l, tz = l < 1e-9 ? 0 : dz / l; // unit tangent
            double nx = -tz, nz = tx; // unit +lateral (left)

            // Beyond an endpoint the end cap decides.
            if (bi == 0 && bt <= 0) {
                double o = -((px - x[0]) * tx + (pz - z[0]) * tz);
                if (o > 0) {
                    double la = (px - x[0]) * nx + (pz - z[0]) * nz;
                    double[] c = cap(0, o, la, -tx, -tz, nx, nz);
                    return new double[] {c[0], 0.0, la, c[1], c[2]};
                }
            }
            if (bi == n - 2 && bt >= 1) {
                double o = (px - x[n - 1]) * tx + (pz - z[n - 1]) * tz;
                if (o > 0) {
                    double la = (px - x[n - 1]) * nx + (pz - z[n - 1]) * nz;
                    double[] c = cap(1, o, la, tx, tz, nx, nz);
                    return new double[] {c[0], s[n - 1], la, c[1], c[2]};
                }
            }

            double rx = px - x[bi] - dx * bt, rz = pz - z[bi] - dz * bt;
            double d = Math.sqrt(bd);
            double lat = rx * nx + rz * nz;
            // Direction away from the nearest centreline point; the normal when on it.
            double gx = d > 1e-6 ? rx / d : nx, gz = d > 1e-6 ? rz / d : nz;
            return new double[] {d - hw, s[bi] + (s[bi + 1] - s[bi]) * bt, lat, gx, gz};
        }

        /** Ribbon signed distance only. */
        public double f(double px, double pz) {
            return eval(px, pz)[0];
        }

        /** Centreline height of this road at the station nearest a position. */
        public double yAt(double px, double pz) {
            return seg.posAt(eval(px, pz)[1]).y;
        }

        /** Horizontal unit tangent at a station. */
        Vec3 tangent(double sAt) {
            Vec3 t = seg.tangentAt(sAt);
            double l = Math.hypot(t.x, t.z);
            return l < 1e-9 ? new Vec3(1, 0, 0) : new Vec3(t.x / l, 0, t.z / l);
        }
    }

    /** A give-way stripe on a low-rank road, spanning stations [s0,s1], lat [l0,l1]. */
    public record GiveWay(Field road, double s0, double s1, double l0, double l1) {
    }

    /**
     * The blended intersection. Derived surfaces (asphalt, paint) sample
     * {@link #U} and {@link #owner}.
     */
    public static final class Junction {
        public final Kind kind;
        public final List<Field> fields;
        /** Bounding circle: centre and radius. */
        public double cx, cz, r;
        /** Core height, quantised. */
        public final double y;
        /** Smooth-min blend radius (m). */
        public final double k;
        public int maxRank;
        /** Painted gore stripes on a merge or fork of a motorway/express road. */
        public boolean zebra;
        // Stripe direction of the painted gore.
        double zdx, zdz;
        public final List<GiveWay> giveWays = new ArrayList<>();

        Junction(Kind kind, List<Field> fields, double cx, double cz, double y, double k) {
            this.kind = kind;
            this.fields = fields;
            this.cx = cx;
            this.cz = cz;
            this.y = y;
            this.k = k;
        }

        /** The blended field. */
        public double U(double px, double pz) {
            double u = Double.MAX_VALUE;
            double gx = 0, gz = 0;
            for (Field f : fields) {
                double[] v = f.eval(px, pz);
                if (u == Double.MAX_VALUE) {
                    u = v[0];
                    gx = v[3];
                    gz = v[4];
                    continue;
                }
                // k fades by 1 − ⟨∇U,∇Fᵢ⟩: full blend where the ribbons cross,
                // nothing where they're parallel.
                double ke = k * clamp(1 - (gx * v[3] + gz * v[4]), 0, 1);
                double m = ke > 1e-6 ? smin(u, v[0], ke) : Math.min(u, v[0]);
                if (v[0] < u) {
                    gx = v[3];
                    gz = v[4];
                }
                u = m;
            }
            return u;
        }

        /** The field with the smallest raw distance at a point. */
        public Field owner(double px, double pz) {
            Field best = fields.get(0);
            double bd = Double.MAX_VALUE;
            for (Field f : fields) {
                double v = f.f(px, pz);
                if (v < bd) {
                    bd = v;
                    best = f;
                }
            }
            return best;
        }

        @Nullable
        public Field field(int id) {
            for (Field f : fields) if (f.id == id) return f;
            return null;
        }

        /** Horizontal containment in the (margined) bounding circle. */
        public boolean inside(double px, double pz, double margin) {
            double dx = px - cx, dz = pz - cz;
            return dx * dx + dz * dz < (r + margin) * (r + margin);
        }

        /** The smallest ribbon distance among the roads ranked above the given rank. */
        public double fHigher(int rank, double px, double pz) {
            double v = Double.MAX_VALUE;
            for (Field f : fields) if (f.rank > rank) v = Math.min(v, f.f(px, pz));
            return v;
        }

        /** Junction identity: kind + half-metre-quantised centre and radius. */
        public String key() {
            return kind + ":" + Math.round(cx * 2) + ":" + Math.round(cz * 2) + ":" + Math.round(r * 2);
        }

        public int[] ids() {
            return fields.stream().mapToInt(f -> f.id).toArray();
        }
    }

    /** Polynomial smooth minimum with blend radius k. */
    public static double smin(double a, double b, double k) {
        double h = Math.max(k - Math.abs(a - b), 0) / k;
        return Math.min(a, b) - h * h * k * 0.25;
    }

    /**
     * Band of a field value: 0 carriageway, 1 shoulder, 2 grass verge,
     * 3 outside.
     */
    static int classOf(double f) {
        return f < 0 ? 0 : f < 1 ? 1 : f < GRASS_W ? 2 : 3;
    }

    // ── Detection ───────────────────────────────────────────────────────────

    private record End(int road, int end, Vec3 pos, Vec3 away) {
    }

    public static List<Junction> detect(Collection<Road> roads) {
        return detect(roads, null);
    }

    /**
     * All junctions, in road-id order. With a focus set, only roads near the
     * focused ones are considered and only junctions involving a focused road
     * are kept.
     */
    public static List<Junction> detect(Collection<Road> roads, @Nullable Set<Integer> focus) {
        List<Road> rs = new ArrayList<>();
        if (focus == null) {
            rs.addAll(roads);
        } else {
            // Keep the focused roads and every road whose bounds meet their
            // widened bounds.
            List<AABB> boxes = new ArrayList<>();
            for (Road r : roads) {
                if (focus.contains(r.id())) boxes.add(r.seg().bounds().inflate(60, 8, 60));
            }
            for (Road r : roads) {
                if (focus.contains(r.id())) {
                    rs.add(r);
                    continue;
                }
                for (AABB b : boxes) {
                    if (b.intersects(r.seg().bounds())) {
                        rs.add(r);
                        break;
                    }
                }
            }
        }
        rs.sort((a, b) -> Integer.compare(a.id(), b.id()));
        int n = rs.size();
        List<Junction> out = new ArrayList<>();
        if (n < 2) return out;

        Field[] base = new Field[n];
        for (int i = 0; i < n; i++) base[i] = new Field(rs.get(i));

        // Node ends: road endpoints near another road's endpoint.
        List<End> ends = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            TrackSegment s = rs.get(i).seg();
            ends.add(new End(i, 0, s.p0, flat(s.dirA()).reverse()));
            ends.add(new End(i, 1, s.p3, flat(s.dirB())));
        }
        boolean[] linked = new boolean[ends.size()];
        List<List<End>> nodes = new ArrayList<>();
        boolean[] used = new boolean[ends.size()];
        for (int a = 0; a < ends.size(); a++) {
            if (used[a]) continue;
            List<End> node = new ArrayList<>();
            node.add(ends.get(a));
            for (int b = a + 1; b < ends.size(); b++) {
                if (!used[b] && ends.get(b).road != ends.get(a).road
                        && near(ends.get(a).pos, ends.get(b).pos)) {
                    node.add(ends.get(b));
                    used[b] = true;
                    linked[b] = linked[a] = true;
                }
            }
            if (node.size() >= 3) nodes.add(node);
        }

        // T sides: a free end lying on another road's ribbon, away from that
        // road's ends and at the same height; the nearest host wins.
        record Side(int b, int end, int a, double s, double lat, boolean merge) {
        }
        List<Side> sides = new ArrayList<>();
        double[][] ext = new double[n][2], taper = new double[n][2];
        for (int ei = 0; ei < ends.size(); ei++) {
            if (linked[ei]) continue;
            End e = ends.get(ei);
            Field fb = base[e.road];
            Side best = null;
            for (int a = 0; a < n; a++) {
                if (a == e.road) continue;
                Field fa = base[a];
                if (!rs.get(a).seg().bounds().inflate(fa.hw + fb.hw + 2, 3, fa.hw + fb.hw + 2).contains(e.pos))
                    continue;
                double[] v = fa.eval(e.pos.x, e.pos.z);
                double len = fa.seg.length();
                if (v[1] < 0.3 || v[1] > len - 0.3) continue;
                if (Math.abs(v[2]) - fb.hw > fa.hw + 0.6) continue; // beyond host's shoulder
                if (Math.abs(fa.seg.posAt(v[1]).y - e.pos.y) > 1.5) continue;
                if (best != null && Math.abs(v[2]) >= Math.abs(best.lat)) continue;
                Vec3 ta = fa.tangent(v[1]);
                boolean merge = Math.abs(ta.dot(e.away)) > 0.85;
                best = new Side(e.road, e.end, a, v[1], v[2], merge);
            }
            if (best != null) {
                sides.add(best);
                ext[best.b][best.end] = best.merge ? 0 : Math.min(1.5, base[best.a].hw);
                // A merging end tapers toward the side the host lies on.
                if (best.merge) {
                    TrackSegment sb = rs.get(best.b).seg();
                    Vec3 t = flat(best.end == 0 ? sb.dirA() : sb.dirB());
                    Vec3 c = base[best.a].seg.posAt(best.s);
                    double side = Math.signum((c.x - e.pos.x) * -t.z + (c.z - e.pos.z) * t.x);
                    taper[best.b][best.end] = side == 0 ? 1 : side;
                }
            }
        }

        // Fields with their end caps: linked ends open, merging ends tapered.
        Field[] fl = new Field[n];
        for (int i = 0; i < n; i++) {
            fl[i] = base[i].copy();
            for (int e = 0; e < 2; e++) {
                fl[i].ext[e] = ext[i][e];
                if (linked[2 * i + e]) fl[i].mode[e] = Field.OPEN;
                else if (taper[i][e] != 0) {
                    fl[i].mode[e] = Field.TAPER;
                    fl[i].taperSide[e] = taper[i][e];
                    // Taper length: six half-widths, kept within 15–30 m.
                    fl[i].taperLen[e] = clamp(6 * fl[i].hw, 15, 30);
                }
            }
        }

        // T junctions and merges: the host road is the main one.
        for (Side s : sides) {
            Field a = fl[s.a].copy(), b = fl[s.b].copy();
            a.rank = 1;
            b.rank = 0;
            Vec3 e = s.end == 0 ? rs.get(s.b).seg().p0 : rs.get(s.b).seg().p3;
            // Blend radius follows the side road's half-width plus a shoulder.
            double k = s.merge ? 4 : clamp(b.hw + 1.5, 3, 6);
            Junction j = new Junction(s.merge ? Kind.MERGE : Kind.T, new ArrayList<>(List.of(a, b)),
                    e.x, e.z, RoadLayout.quantize(a.seg.posAt(s.s).y), k);
            finish(j, rs, fl, s.merge ? 40 + a.hw + b.hw : 12 + a.hw + b.hw, out);
        }

        // Forks (3+ endpoints): the most opposed pair are the through carriageway.
        for (List<End> node : nodes) {
            int bi = 0, bj = 1;
            double bs = Double.MAX_VALUE;
            for (int i = 0; i < node.size(); i++)
                for (int j = i + 1; j < node.size(); j++) {
                    double sc = node.get(i).away.dot(node.get(j).away)
                            - 0.01 * (base[node.get(i).road].hw + base[node.get(j).road].hw);
                    if (sc < bs) {
                        bs = sc;
                        bi = i;
                        bj = j;
                    }
                }
            List<Field> fs = new ArrayList<>();
            for (int i = 0; i < node.size(); i++) {
                Field f = fl[node.get(i).road].copy();
                f.rank = i == bi || i == bj ? 1 : 0;
                fs.add(f);
            }
            Vec3 c = node.get(0).pos;
            finish(new Junction(Kind.FORK, fs, c.x, c.z, RoadLayout.quantize(c.y), 4), rs, fl, 40, out);
        }

        // Crossings: centreline intersections away from both roads' ends, same grade.
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++) {
                if (!rs.get(a).seg().bounds().intersects(rs.get(b).seg().bounds())) continue;
                Field fa = fl[a], fb = fl[b];
                for (double[] x : crossings(fa, fb)) {
                    if (x[1] < fb.hw + 1 || x[1] > fa.seg.length() - fb.hw - 1) continue;
                    if (x[2] < fa.hw + 1 || x[2] > fb.seg.length() - fa.hw - 1) continue;
                    if (Math.abs(fa.seg.posAt(x[1]).y - fb.seg.posAt(x[2]).y) > 1.5) continue;
                    boolean dup = false;
                    for (Junction j : out) {
                        if (j.inside(x[3], x[4], 0)) {
                            dup = true;
                            break;
                        }
                    }
                    if (dup) continue;
                    Field ma = fa.copy(), mb = fb.copy();
                    boolean aMain = fa.hw > fb.hw || (fa.hw == fb.hw && fa.id < fb.id);
                    ma.rank = aMain ? 1 : 0;
                    mb.rank = aMain ? 0 : 1;
                    double k = clamp(Math.min(fa.hw, fb.hw) + 1.5, 3, 6);
                    finish(new Junction(Kind.CROSS, new ArrayList<>(List.of(ma, mb)),
                            x[3], x[4], RoadLayout.quantize(fa.seg.posAt(x[1]).y), k), rs, fl, 12 + fa.hw + fb.hw, out);
                }
            }
        mergeOverlaps(out);
        if (focus != null) out.removeIf(j -> j.fields.stream().noneMatch(f -> focus.contains(f.id)));
        return out;
    }

    /**
     * Joins junctions whose circles overlap into one enclosing junction;
     * shared roads keep the higher rank.
     */
    static void mergeOverlaps(List<Junction> js) {
        for (boolean again = true; again; ) {
            again = false;
            outer:
            for (int a = 0; a < js.size(); a++)
                for (int b = a + 1; b < js.size(); b++) {
                    Junction x = js.get(a), y = js.get(b);
                    double d = Math.hypot(x.cx - y.cx, x.cz - y.cz);
                    if (d >= x.r + y.r - 0.5) continue;
                    List<Field> fs = new ArrayList<>(x.fields);
                    for (Field f : y.fields) {
                        Field same = x.field(f.id);
                        if (same == null) fs.add(f);
                        else same.rank = Math.max(same.rank, f.rank);
                    }
                    // Enclosing circle of two circles.
                    double cx, cz, r;
                    if (d + y.r <= x.r) {
                        cx = x.cx;
                        cz = x.cz;
                        r = x.r;
                    } else if (d + x.r <= y.r) {
                        cx = y.cx;
                        cz = y.cz;
                        r = y.r;
                    } else {
                        r = (d + x.r + y.r) / 2;
                        double t = (r - x.r) / d;
                        cx = x.cx + (y.cx - x.cx) * t;
                        cz = x.cz + (y.cz - x.cz) * t;
                    }
                    Junction m = new Junction(x.kind, fs, cx, cz, x.y, Math.max(x.k, y.k));
                    m.r = r;
                    for (Field f : fs) m.maxRank = Math.max(m.maxRank, f.rank);
                    Junction z = x.zebra ? x : y.zebra ? y : null;
                    if (z != null) {
                        m.zebra = true;
                        m.zdx = z.zdx;
                        m.zdz = z.zdz;
                    }
                    m.giveWays.addAll(x.giveWays);
                    m.giveWays.addAll(y.giveWays);
                    js.set(a, m);
                    js.remove(b);
                    again = true;
                    break outer;
                }
        }
    }

    private static Vec3 flat(Vec3 v) {
        double l = Math.hypot(v.x, v.z);
        return l < 1e-9 ? new Vec3(1, 0, 0) : new Vec3(v.x / l, 0, v.z / l);
    }

    /** Endpoints connect when within 2.6 m horizontally and 1.5 m vertically. */
    private static boolean near(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz < 2.6 * 2.6 && Math.abs(a.y - b.y) < 1.5;
    }

    static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** {0, stationA, stationB, x, z} for every crossing of the two sampled centrelines. */
    private static List<double[]> crossings(Field a, Field b) {
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < a.n - 1; i++) {
            double ax = a.x[i], az = a.z[i];
            double adx = a.x[i + 1] - ax, adz = a.z[i + 1] - az;
            if (Math.max(ax, ax + adx) < b.minX || Math.min(ax, ax + adx) > b.maxX) continue;
            if (Math.max(az, az + adz) < b.minZ || Math.min(az, az + adz) > b.maxZ) continue;
            for (int j = 0; j < b.n - 1; j++) {
                double bx = b.x[j], bz = b.z[j];
                double bdx = b.x[j + 1] - bx, bdz = b.z[j + 1] - bz;
                double den = adx * bdz - adz * bdx;
                if (Math.abs(den) < 1e-9) continue;
                double t = ((bx - ax) * bdz - (bz - az) * bdx) / den;
                double u = ((bx - ax) * adz - (bz - az) * adx) / den;
                if (t < 0 || t > 1 || u < 0 || u > 1) continue;
                out.add(new double[] {0, a.s[i] + (a.s[i + 1] - a.s[i]) * t,
                        b.s[j] + (b.s[j + 1] - b.s[j]) * u, ax + adx * t, az + adz * t});
            }
        }
        return out;
    }

    /**
     * Pulls in roads joined end-to-end with the junction's roads, fits the
     * centre and radius to the cells the blend actually changes, sets up the
     * gore stripes and give-way stripes, and adds the junction to
     * {@code out} unless no cell is changed.
     */
    private static void finish(Junction j, List<Road> rs, Field[] fl, double scan, List<Junction> out) {
        double reach = scan + 4;
        for (int i = 0; i < rs.size(); i++) {
            if (j.field(fl[i].id) != null) continue;
            Field cand = fl[i];
            // Only roads sharing an endpoint with a junction road join it,
            // at the highest rank among those they touch.
            int rank = -1;
            for (Field f : new ArrayList<>(j.fields)) {
                boolean joined = near(f.seg.p0, cand.seg.p0) || near(f.seg.p0, cand.seg.p3)
                        || near(f.seg.p3, cand.seg.p0) || near(f.seg.p3, cand.seg.p3);
                if (joined) rank = Math.max(rank, f.rank);
            }
            if (rank < 0) continue;
            double ox = Math.max(0, Math.max(cand.minX - j.cx, j.cx - cand.maxX));
            double oz = Math.max(0, Math.max(cand.minZ - j.cz, j.cz - cand.maxZ));
            if (Math.hypot(ox, oz) > reach) continue;
            Field c = cand.copy();
            c.rank = rank;
            j.fields.add(c);
        }
        for (Field f : j.fields) j.maxRank = Math.max(j.maxRank, f.rank);

        // Changed region: one-metre grid points within the scan circle where
        // the blend lowers the field or a road's band differs from the blend's.
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z0 = Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        double[] fv = new double[j.fields.size()];
        for (double dx = -scan; dx <= scan; dx++)
            for (double dz = -scan; dz <= scan; dz++) {
                if (dx * dx + dz * dz > scan * scan) continue;
                double px = j.cx + dx, pz = j.cz + dz;
                double mn = Double.MAX_VALUE, u = mn;
                for (int i = 0; i < fv.length; i++) {
                    fv[i] = j.fields.get(i).f(px, pz);
                    mn = Math.min(mn, fv[i]);
                    u = u == Double.MAX_VALUE ? fv[i] : smin(u, fv[i], j.k);
                }
                if (mn > 1.7 + j.k) continue; // too far from every road to matter
                boolean hit = u < mn - 0.02 && u < GRASS_W; // lowered by the blend
                int cu = classOf(u);
                for (int i = 0; i < fv.length && !hit; i++)
                    if (fv[i] < GRASS_W && classOf(fv[i]) != cu) hit = true;
                if (hit) {
                    x0 = Math.min(x0, px);
                    x1 = Math.max(x1, px);
                    z0 = Math.min(z0, pz);
                    z1 = Math.max(z1, pz);
                }
            }
        if (x0 > x1) return; // nothing changed
        j.cx = (x0 + x1) / 2;
        j.cz = (z0 + z1) / 2;
        double hx = Math.hypot(x1 - x0, z1 - z0) / 2;
        j.r = hx + 2;

        Field main = null;
        for (Field f : j.fields)
            if (f.rank == j.maxRank && (main == null || f.hw > main.hw)) main = f;

        // Painted gore on merges and forks of a motorway or express road.
        if ((j.kind == Kind.MERGE || j.kind == Kind.FORK) && main != null
                && (main.type.style == RoadType.Style.MOTORWAY || main.type.style == RoadType.Style.EXPRESS)) {
            j.zebra = true;
            // Stripes run at 45° to the main road's tangent.
            Vec3 t = main.tangent(main.eval(j.cx, j.cz)[1]);
            double c = Math.cos(Math.PI / 4), s = Math.sin(Math.PI / 4);
            j.zdx = t.x * c - t.z * s;
            j.zdz = t.x * s + t.z * c;
        }
        if (j.kind == Kind.T || j.kind == Kind.CROSS) giveWays(j);
        out.add(j);
    }

    /**
     * Give-way stripes: walks each lower-rank, non-gravel road inside the
     * junction circle and places a stripe where it enters or leaves the
     * carriageway of a higher-rank road at a steep angle.
     */
    private static void giveWays(Junction j) {
        for (Field b : j.fields) {
            if (b.rank >= j.maxRank || b.type.gravel) continue;
            double len = b.seg.length();
            double prev = Double.NaN, step = 0.25;
            for (double sa = 0; sa <= len + 1e-9; sa += step) {
                Vec3 p = b.seg.posAt(sa);
                if (!j.inside(p.x, p.z, 0)) {
                    prev = Double.NaN;
                    continue;
                }
                double g = j.fHigher(b.rank, p.x, p.z);
                if (!Double.isNaN(prev)) {
                    Field m = mainNear(j, b.rank, p.x, p.z);
                    boolean steep = m == null
                            || Math.abs(m.tangent(m.eval(p.x, p.z)[1]).dot(b.tangent(sa))) < 0.85;
                    double l1 = Math.max(0.6, b.hw - 0.45);
                    if (steep && prev >= 0.3 && g < 0.3) { // entering the main road
                        j.giveWays.add(new GiveWay(b, Math.max(0, sa - 0.5), sa, 0.15, l1));
                    } else if (steep && prev < 0.3 && g >= 0.3) { // leaving the main road
                        j.giveWays.add(new GiveWay(b, sa, Math.min(len, sa + 0.5), -l1, -0.15));
                    }
                }
                prev = g;
            }
        }
    }

    /** The nearest higher-rank road field at a point. */
    private static @Nullable Field mainNear(Junction j, int rank, double px, double pz) {
        Field best = null;
        double bd = Double.MAX_VALUE;
        for (Field f : j.fields) {
            if (f.rank <= rank) continue;
            double v = f.f(px, pz);
            if (v < bd) {
                bd = v;
                best = f;
            }
        }
        return best;
    }

    // ── Decals ──────────────────────────────────────────────────────────────

    /**
     * Surface decals of a junction: each half-metre square inside the circle
     * is cut into carriageway, shoulder and verge pieces by the blended
     * field, plus gore stripes and give-way stripes.
     */
    public static List<RoadDecals.Poly> decals(Junction j, RoadDecals.Heights h) {
        List<RoadDecals.Poly> out = new ArrayList<>();
        int x0 = (int) Math.floor(j.cx - j.r - 0.1), x1 = (int) Math.floor(j.cx + j.r + 0.1);
        int z0 = (int) Math.floor(j.cz - j.r - 0.1), z1 = (int) Math.floor(j.cz + j.r + 0.1);
        // U memoised per half-metre grid corner.
        Map<Long, Double> cache = new HashMap<>();
        ToDoubleBiFunction<Double, Double> U = (px, pz) -> {
            long key = (Math.round(px * 2) << 32) ^ (Math.round(pz * 2) & 0xFFFFFFFFL);
            // Only points exactly on the half-metre lattice are cached.
            boolean grid = Math.abs(px * 2 - Math.rint(px * 2)) < 1e-9
                    && Math.abs(pz * 2 - Math.rint(pz * 2)) < 1e-9;
            if (grid) {
                Double v = cache.get(key);
                if (v != null) return v;
            }
            double v = j.U(px, pz);
            if (grid) cache.put(key, v);
            return v;
        };
        // Clip to the junction circle.
        RoadDecals.Implicit disk = (px, pz) -> j.r + 0.06 - Math.hypot(px - j.cx, pz - j.cz);
        double[][] classes = {{-1e9, 0}, {0, 1}, {1, 1.7}};
        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++) {
                double ncx = Math.max(cx, Math.min(j.cx, cx + 1));
                double ncz = Math.max(cz, Math.min(j.cz, cz + 1));
                if (Math.hypot(ncx - j.cx, ncz - j.cz) > j.r + 0.06) continue;
                for (int sx = 0; sx < 2; sx++)
                    for (int sz = 0; sz < 2; sz++) {
                        double ax = cx + sx * 0.5, az = cz + sz * 0.5;
                        double u00 = U.applyAsDouble(ax, az), u10 = U.applyAsDouble(ax + 0.5, az);
                        double u01 = U.applyAsDouble(ax, az + 0.5), u11 = U.applyAsDouble(ax + 0.5, az + 0.5);
                        double umin = Math.min(Math.min(u00, u10), Math.min(u01, u11));
                        double umax = Math.max(Math.max(u00, u10), Math.max(u01, u11));
                        if (umin > GRASS_W + 0.4) continue; // wholly outside the verge
                        double[] sqx = {ax, ax + 0.5, ax + 0.5, ax};
                        double[] sqz = {az, az, az + 0.5, az + 0.5};
                        for (int c = 0; c < 3; c++) {
                            double lo = classes[c][0], hi = classes[c][1];
                            if (umax < lo - 0.4 || umin > hi + 0.4) continue;
                            double[][] p = {sqx.clone(), sqz.clone()};
                            p = RoadDecals.cut(p, disk);
                            if (p != null && c > 0) p = RoadDecals.cut(p, (pa, pb) -> j.U(pa, pb) - lo);
                            if (p != null) p = RoadDecals.cut(p, (pa, pb) -> hi - j.U(pa, pb));
                            if (p == null || Math.abs(RoadDecals.area(p[0], p[1])) < 1e-4) continue;
                            // Carriageway pieces take the owning road's surface (gravel or paved).
                            int kind = c == 0 ? j.owner(ax + 0.25, az + 0.25).type.gravel ? 1 : 0 : c == 1 ? 2 : 3;
                            double y = h.top(cx, cz, kind);
                            if (!Double.isNaN(y)) out.add(new RoadDecals.Poly(kind, cx, cz, y, p[0], p[1]));
                        }
                        if (j.zebra && umin < 0)
                            zebra(j, cx, cz, sqx, sqz, h, out);
                    }
            }
        for (GiveWay g : j.giveWays) giveWay(j, g, h, out);
        return out;
    }

    /**
     * Grid cells of a junction whose centre lies inside its circle and on
     * the carriageway (what=0) or the shoulder (what=1), with the owning road.
     */
    public static List<Cell> cells(Junction j) {
        List<Cell> out = new ArrayList<>();
        int x0 = (int) Math.floor(j.cx - j.r), x1 = (int) Math.floor(j.cx + j.r);
        int z0 = (int) Math.floor(j.cz - j.r), z1 = (int) Math.floor(j.cz + j.r);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                double px = x + 0.5, pz = z + 0.5;
                if (!j.inside(px, pz, 0)) continue;
                double u = j.U(px, pz);
                if (u >= 1) continue; // beyond the shoulder
                out.add(new Cell(x, z, u < 0 ? 0 : 1, j.owner(px, pz)));
            }
        return out;
    }

    public record Cell(int x, int z, int what, Field owner) {
    }

    // ── Drawing a side road onto an existing road ───────────────────────────

    /** The road cross-section under the cursor: {field, station, centre, tangent, left}. */
    private record Hit(Field f, double s, Vec3 c, Vec3 t, Vec3 n) {
        /** Signed lateral, + = left of travel. */
        double lat(Vec3 p) {
            return (p.x - c.x) * n.x + (p.z - c.z) * n.z;
        }
        Vec3 at(double lat) {
            return new Vec3(c.x + n.x * lat, c.y, c.z + n.z * lat);
        }
        boolean merge() {
            return f.type.style == RoadType.Style.MOTORWAY || f.type.style == RoadType.Style.EXPRESS;
        }
    }

    @Nullable
    private static Hit hit(Collection<Road> roads, Vec3 click) {
        Hit best = null;
        double bd = Double.MAX_VALUE;
        for (Road r : roads) {
            double hw = r.type().halfWidth();
            if (!r.seg().bounds().inflate(hw + 1, 3, hw + 1).contains(click)) continue;
            Field f = new Field(r);
            double[] v = f.eval(click.x, click.z);
            if (v[0] > 1) continue; // the carriageway plus a metre of slop
            double len = r.seg().length();
            if (v[1] < 2 || v[1] > len - 2) continue; // away from the road's ends
            Vec3 c = r.seg().posAt(v[1]);
            if (Math.abs(c.y - click.y) > 2.5) continue; // the clicked grade only
            if (v[0] < bd) {
                bd = v[0];
                Vec3 t = f.tangent(v[1]);
                best = new Hit(f, v[1], c, t, new Vec3(-t.z, 0, t.x));
            }
        }
        return best;
    }

    /**
     * The end of a side road on the clicked road, on the side the start
     * anchor lies: alongside the edge for motorway/express roads, otherwise
     * at the edge heading into the road.
     */
    @Nullable
    public static TrackPlanner.Endpoint sideEnd(Collection<Road> roads, Vec3 click,
                                                TrackPlanner.Anchor start, double hwB) {
        Hit h = hit(roads, click);
        if (h == null) return null;
        double side = Math.signum(h.lat(start.pos()));
        if (side == 0) side = 1;
        if (h.merge()) {
            // Parallel to the road, just inside its edge.
            Vec3 dir = h.t.scale(side);
            return new TrackPlanner.Endpoint(h.at(side * (h.f.hw + hwB - 0.5)), dir);
        }
        // At the edge, heading in across the road.
        return new TrackPlanner.Endpoint(h.at(side * h.f.hw), h.n.scale(-side));
    }

    /** The start of a side road leaving the clicked road. */
    @Nullable
    public static TrackPlanner.Anchor sideStart(Collection<Road> roads, Vec3 click,
                                                double hwB, double playerYaw) {
        Hit h = hit(roads, click);
        if (h == null) return null;
        if (h.merge()) {
            // Along the road's axis, on the clicked side.
            double side = Math.signum(h.lat(click));
            if (side == 0) side = 1;
            return new TrackPlanner.Anchor(h.at(side * (h.f.hw + hwB - 0.5)), h.t.scale(side));
        }
        // Leave on the side the player is looking toward.
        double a = Math.toRadians(playerYaw);
        Vec3 look = new Vec3(-Math.sin(a), 0, Math.cos(a));
        double side = Math.signum(look.dot(h.n));
        if (side == 0) side = 1;
        return new TrackPlanner.Anchor(h.at(side * h.f.hw), h.n.scale(side));
    }

    /**
     * Gore stripes in one half-metre square: bands along the junction's
     * stripe direction, clipped to the blended carriageway, kept off each
     * road's own ribbon and inside the junction circle.
     */
    private static void zebra(Junction j, int cx, int cz, double[] sqx, double[] sqz,
                              RoadDecals.Heights h, List<RoadDecals.Poly> out) {
        double period = 1.6, w = 0.5;
        double umin = Double.MAX_VALUE, umax = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double u = sqx[i] * j.zdx + sqz[i] * j.zdz;
            umin = Math.min(umin, u);
            umax = Math.max(umax, u);
        }
        for (long k = (long) Math.floor(umin / period) - 1; k * period <= umax; k++) {
            double a = k * period, b = a + w;
            double[][] p = {sqx.clone(), sqz.clone()};
            p = RoadDecals.cut(p, (px, pz) -> px * j.zdx + pz * j.zdz - a);
            if (p != null) p = RoadDecals.cut(p, (px, pz) -> b - (px * j.zdx + pz * j.zdz));
            // Inside the blended carriageway.
            if (p != null) p = RoadDecals.cut(p, (px, pz) -> -j.U(px, pz));
            // Off every road's own ribbon.
            for (Field f : j.fields) {
                if (p != null) p = RoadDecals.cut(p, (px, pz) -> f.f(px, pz) - 0.25);
            }
            if (p != null) p = RoadDecals.cut(p, (px, pz) -> j.r - Math.hypot(px - j.cx, pz - j.cz));
            if (p == null || Math.abs(RoadDecals.area(p[0], p[1])) < 1e-4) continue;
            double y = h.top(cx, cz, 4);
            if (!Double.isNaN(y)) out.add(new RoadDecals.Poly(4, cx, cz, y, p[0], p[1]));
        }
    }

    /** A give-way line: dashes across the road between stations s0 and s1. */
    private static void giveWay(Junction j, GiveWay g, RoadDecals.Heights h, List<RoadDecals.Poly> out) {
        TrackSegment s = g.road().seg;
        Vec3 c0 = s.posAt(g.s0()), c1 = s.posAt(g.s1());
        Vec3 t0 = g.road().tangent(g.s0()), t1 = g.road().tangent(g.s1());
        Vec3 n0 = new Vec3(-t0.z, 0, t0.x), n1 = new Vec3(-t1.z, 0, t1.x);
        for (double l = g.l0(); l < g.l1() - 0.05; l += 0.85) { // 0.5 on, 0.35 off
            double la = l, lb = Math.min(g.l1(), l + 0.5);
            double[] xs = {c0.x + n0.x * la, c1.x + n1.x * la, c1.x + n1.x * lb, c0.x + n0.x * lb};
            double[] zs = {c0.z + n0.z * la, c1.z + n1.z * la, c1.z + n1.z * lb, c0.z + n0.z * lb};
            RoadDecals.gridPieces(xs, zs, 4, h, out);
        }
    }

}
