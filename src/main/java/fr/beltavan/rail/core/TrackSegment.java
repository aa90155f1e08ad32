/*
 * Models one piece of rail as a cubic Bézier curve from four control points, addressed by distance
 * along the track (s, in blocks) rather than by the curve parameter t. The constructor builds an
 * arc-length table once, and tAt uses it to turn s into t for posAt, tangentAt, sample, nearest
 * and split. Every derived copy (withId, withFill, split, load, read) goes back through the
 * constructor, so its table is rebuilt. minRadius, maxGrade and bounds work on t or on the control
 * points directly. save/load and write/read carry the same fields: id, the twelve coordinates and
 * fill.
 */
package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Un tronçon géométrique de rail : courbe cubique de Bézier, valeur immuable.
 *
 * <p>L'abscisse curviligne {@code s} [0,length] est échantillonnée à haute
 * densité ; {@code posAt}/{@code tangentAt} travaillent en abscisse.
 */
public final class TrackSegment {

    public final int id;
    public final Vec3 p0, p1, p2, p3;

    /** Id du bloc de remplissage ; {@link #DEFAULT_FILL} si nul ou vide. */
    public final String fill;

    /**
     * ts and ss are parallel tables in which ss[i] is the polyline length from p0 up to parameter
     * ts[i]. Index 0 stays 0 in both, and ss never decreases, which the binary search in tAt
     * relies on.
     */
    private final double[] ts;
    private final double[] ss;
    private final double length;

    public static final String DEFAULT_FILL = "minecraft:cobblestone";

    public TrackSegment(final int id, final Vec3 p0, final Vec3 p1, final Vec3 p2, final Vec3 p3) {
        this(id, p0, p1, p2, p3, DEFAULT_FILL);
    }

    public TrackSegment(final int id, final Vec3 p0, final Vec3 p1, final Vec3 p2, final Vec3 p3,
            final String fill) {
        this.id = id;
        this.fill = fill == null || fill.isEmpty() ? DEFAULT_FILL : fill;
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        // The control-polygon length is at least the curve length, so it sets the sample count at
        // about four per block, with a floor of 32. For example, a chord of 10 gives n = 40, and a
        // chord of 2 gives 8, which is raised to 32.
        final double chord = p0.distanceTo(p1) + p1.distanceTo(p2) + p2.distanceTo(p3);
        final int n = Math.max(32, (int) Math.ceil(chord * 4.0));
        this.ts = new double[n + 1];
        this.ss = new double[n + 1];
        Vec3 prev = p0;
        double acc = 0.0;
        for (int i = 1; i <= n; i++) {
            final double t = i / (double) n;
            final Vec3 q = bez(t);
            // The length is a sum of straight pieces, so it is slightly under the true arc length.
            // The table and length agree, so tAt(length) gives exactly 1.
            acc += q.distanceTo(prev);
            this.ts[i] = t;
            this.ss[i] = acc;
            prev = q;
        }
        this.length = acc;
    }

    /** Copie portant un nouvel id. */
    public TrackSegment withId(final int newId) {
        return new TrackSegment(newId, p0, p1, p2, p3, fill);
    }

    /** Copie portant un autre remplissage. */
    public TrackSegment withFill(final String f) {
        return new TrackSegment(id, p0, p1, p2, p3, f);
    }

    /**
     * Découpe la courbe en deux à l'abscisse s (De Casteljau). Les deux
     * moitiés portent l'id -1.
     */
    public TrackSegment[] split(final double s) {
        // The cut point is found in t, so both halves meet at posAt(s). Each half gets id -1, so
        // the caller must give it a real one.
        final double t = tAt(s);
        final Vec3 a = lerp(p0, p1, t);
        final Vec3 b = lerp(p1, p2, t);
        final Vec3 c = lerp(p2, p3, t);
        final Vec3 d = lerp(a, b, t);
        final Vec3 e = lerp(b, c, t);
        final Vec3 m = lerp(d, e, t);
        return new TrackSegment[] {
                new TrackSegment(-1, p0, a, d, m, fill),
                new TrackSegment(-1, m, e, c, p3, fill) };
    }

    private static Vec3 lerp(final Vec3 a, final Vec3 b, final double t) {
        return a.add(b.subtract(a).scale(t));
    }

    public double length() {
        return length;
    }

    /** Point Bézier au paramètre t ∈ [0,1]. */
    public Vec3 bez(final double t) {
        final double u = 1.0 - t;
        // This is the Bernstein form with weights u³, 3u²t, 3ut² and t³, which sum to 1.
        return p0.scale(u * u * u).add(p1.scale(3.0 * u * u * t))
                .add(p2.scale(3.0 * u * t * t)).add(p3.scale(t * t * t));
    }

    /** Dérivée première dP/dt. */
    public Vec3 deriv(final double t) {
        final double u = 1.0 - t;
        return p1.subtract(p0).scale(3.0 * u * u)
                .add(p2.subtract(p1).scale(6.0 * u * t))
                .add(p3.subtract(p2).scale(3.0 * t * t));
    }

    /** Dérivée seconde d²P/dt². */
    public Vec3 second(final double t) {
        return p2.subtract(p1.scale(2.0)).add(p0).scale(6.0 * (1.0 - t))
                .add(p3.subtract(p2.scale(2.0)).add(p1).scale(6.0 * t));
    }

    public double tAt(final double s) {
        // Any s outside the open range (0, length) is clamped to an end of the curve.
        if (s <= 0.0) return 0.0;
        if (s >= length) return 1.0;
        int lo = 0;
        int hi = ss.length - 1;
        // The search keeps ss[lo] <= s < ss[hi]. This holds at the start because ss[0] = 0 < s and
        // ss[n] = length > s.
        while (hi - lo > 1) {
            final int m = (lo + hi) >>> 1;
            if (ss[m] <= s) {
                lo = m;
            } else {
                hi = m;
            }
        }
        // The result is a linear interpolation inside one table interval. The max guards a
        // zero-length interval, which coincident control points can produce. For example, with
        // ss[lo] = 2.0, ss[hi] = 2.5 and s = 2.2, f is 0.4.
        final double f = (s - ss[lo]) / Math.max(1e-9, ss[hi] - ss[lo]);
        return ts[lo] + (ts[hi] - ts[lo]) * f;
    }

    public Vec3 posAt(final double s) {
        return bez(tAt(s));
    }

    /**
     * Tangente unitaire dans le sens des s croissants. Si la dérivée est
     * nulle, la corde p0→p3 donne la direction.
     */
    public Vec3 tangentAt(final double s) {
        final Vec3 d = deriv(tAt(s));
        final double l = d.length();
        // The derivative can vanish at an end when p1 equals p0 or p2 equals p3. In that case the
        // direct line p0→p3 stands in for it.
        return l < 1e-9 ? p3.subtract(p0).normalize() : d.scale(1.0 / l);
    }

    /** Direction du tronçon au nœud p0. */
    public Vec3 dirA() {
        return tangentAt(0.0);
    }

    /** Direction du tronçon au nœud p3. */
    public Vec3 dirB() {
        return tangentAt(length);
    }

    public List<Vec3> sample(final double step) {
        // There are n + 1 evenly spaced points including both ends, so the spacing is at most
        // step. For example, length 10 and step 3 give n = 4 and a spacing of 2.5.
        final int n = Math.max(1, (int) Math.ceil(length / step));
        final List<Vec3> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
            out.add(posAt(length * i / n));
        }
        return out;
    }

    /** Rayon de courbure horizontal minimal (en blocs). */
    public double minRadius() {
        double best = Double.MAX_VALUE;
        // This is the curvature of the XZ projection, k = |x'z'' − z'x''| / (x'² + z'²)^1.5, taken
        // at 65 evenly spaced t. Points with almost no horizontal speed, such as a vertical part,
        // are skipped.
        for (int i = 0; i <= 64; i++) {
            final double t = i / 64.0;
            final Vec3 d = deriv(t);
            final Vec3 dd = second(t);
            final double h2 = d.x * d.x + d.z * d.z;
            if (h2 < 1e-9) continue;
            final double k = Math.abs(d.x * dd.z - d.z * dd.x) / Math.pow(h2, 1.5);
            if (k > 1e-9) best = Math.min(best, 1.0 / k);
        }
        return best; // MAX_VALUE si la courbe reste rectiligne
    }

    /** Pente max (dY/dXZ). */
    public double maxGrade() {
        double g = 0.0;
        Vec3 prev = p0;
        // The grade is measured over 64 straight steps in t. Steps with a horizontal run under
        // 1e-6 are skipped, so a purely vertical curve returns 0.
        for (int i = 1; i <= 64; i++) {
            final Vec3 q = bez(i / 64.0);
            final double h = Math.hypot(q.x - prev.x, q.z - prev.z);
            if (h > 1e-6) g = Math.max(g, Math.abs(q.y - prev.y) / h);
            prev = q;
        }
        return g;
    }

    /**
     * Abscisse la plus proche du point, renvoyée sous la forme
     * {@code [s, distance]} : échantillonnage puis raffinement local.
     */
    public double[] nearest(final Vec3 p) {
        double bestS = 0.0;
        double bestD = Double.MAX_VALUE;
        // The coarse pass takes about one sample per block, with at least 8 intervals. The
        // refinement then halves the step 12 times around the best sample, reaching length/n/4096.
        // It only follows the local minimum nearest that sample.
        final int n = Math.max(8, (int) Math.ceil(length));
        for (int i = 0; i <= n; i++) {
            final double s = length * i / n;
            final double d = posAt(s).distanceToSqr(p);
            if (d < bestD) {
                bestD = d;
                bestS = s;
            }
        }
        // Squared distances are compared throughout, and the square root is taken once at the end.
        double step = length / n;
        for (int k = 0; k < 12; k++) {
            step /= 2.0;
            for (final double c : new double[] { bestS - step, bestS + step }) {
                if (c < 0.0 || c > length) continue;
                final double d = posAt(c).distanceToSqr(p);
                if (d < bestD) {
                    bestD = d;
                    bestS = c;
                }
            }
        }
        return new double[] { bestS, Math.sqrt(bestD) };
    }

    public AABB bounds() {
        final double x0 = Math.min(Math.min(p0.x, p1.x), Math.min(p2.x, p3.x));
        final double x1 = Math.max(Math.max(p0.x, p1.x), Math.max(p2.x, p3.x));
        final double y0 = Math.min(Math.min(p0.y, p1.y), Math.min(p2.y, p3.y));
        final double y1 = Math.max(Math.max(p0.y, p1.y), Math.max(p2.y, p3.y));
        final double z0 = Math.min(Math.min(p0.z, p1.z), Math.min(p2.z, p3.z));
        final double z1 = Math.max(Math.max(p0.z, p1.z), Math.max(p2.z, p3.z));
        // A Bézier curve lies inside the hull of its control points, so this box contains it. It
        // is then padded by 2 blocks horizontally and 1 block vertically.
        return new AABB(x0 - 2, y0 - 1, z0 - 2, x1 + 2, y1 + 1, z1 + 2);
    }

    public CompoundTag save() {
        final CompoundTag t = new CompoundTag();
        t.putInt("id", id);
        int i = 0;
        for (final Vec3 p : new Vec3[] { p0, p1, p2, p3 }) {
            t.putDouble("x" + i, p.x);
            t.putDouble("y" + i, p.y);
            t.putDouble("z" + i, p.z);
            i++;
        }
        // fill is never null or empty here, because the constructor replaces either with
        // DEFAULT_FILL.
        t.putString("fill", fill);
        return t;
    }

    public static TrackSegment load(final CompoundTag t) {
        final Vec3[] p = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new Vec3(t.getDouble("x" + i), t.getDouble("y" + i), t.getDouble("z" + i));
        }
        // CompoundTag.getString returns "" for a missing key, and the constructor turns that into
        // DEFAULT_FILL.
        return new TrackSegment(t.getInt("id"), p[0], p[1], p[2], p[3], t.getString("fill"));
    }

    /** Codec réseau. */
    public void write(final FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        for (final Vec3 p : new Vec3[] { p0, p1, p2, p3 }) {
            buf.writeDouble(p.x);
            buf.writeDouble(p.y);
            buf.writeDouble(p.z);
        }
        // read must consume the fields in this same order: id, four points of x, y, z, then fill.
        buf.writeUtf(fill);
    }

    public static TrackSegment read(final FriendlyByteBuf buf) {
        final int id = buf.readVarInt();
        final Vec3[] p = new Vec3[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        }
        return new TrackSegment(id, p[0], p[1], p[2], p[3], buf.readUtf());
    }
}
