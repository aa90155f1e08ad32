/*
 * Builds a centripetal Catmull-Rom curve through the waypoints and samples it once in the
 * constructor, at about one block per step, into parallel coordinate arrays with cumulative arc
 * length. Position, tangent and nearest-point queries then work only on those samples, using a
 * binary search over dist and linear interpolation between neighbours.
 */
package fr.beltavan.rail.core;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Courbe de Catmull-Rom (centripète) passant par chaque waypoint, avec échantillonnage en longueur d'arc.
 */
public final class Spline {
  /** Pas d'échantillonnage en blocs. */
  private static final double SAMPLE_STEP = 1.0;

  private final double[] xs, ys, zs, dist;
  private final double length;

  public Spline(List<Vec3> pts) {
    if (pts.size() < 2) {
      throw new IllegalArgumentException("Il faut au moins 2 points");
    }
    int n = pts.size();
    // Capacité calculée d'avance : un échantillon initial plus steps échantillons par segment.
    int cap = 1;
    for (int i = 0; i < n - 1; i++) {
      // Each segment gets at least 4 steps, even when its waypoints are very close together.
      cap += Math.max(4, (int) Math.ceil(pts.get(i).distanceTo(pts.get(i + 1)) / SAMPLE_STEP));
    }
    double[] x = new double[cap], y = new double[cap], z = new double[cap], d = new double[cap];
    int k = 0;
    Vec3 prev = null;
    double acc = 0;
    for (int i = 0; i < n - 1; i++) {
      // At the two ends the missing neighbour repeats the end waypoint, so p0 equals p1 on the
      // first segment and p3 equals p2 on the last.
      Vec3 p0 = pts.get(Math.max(0, i - 1)), p1 = pts.get(i), p2 = pts.get(i + 1),
        p3 = pts.get(Math.min(n - 1, i + 2));
      int steps = Math.max(4, (int) Math.ceil(p1.distanceTo(p2) / SAMPLE_STEP));
      // Later segments start at s = 1 so their shared start point is not stored twice, which is
      // why the capacity counts only one initial sample.
      for (int s = (i == 0 ? 0 : 1); s <= steps; s++) {
        Vec3 p = centripetal(p0, p1, p2, p3, (double) s / steps);
        if (prev != null) {
          // The length is the sum of chords between samples, so it is slightly shorter than the
          // true curve.
          acc += p.distanceTo(prev);
        }
        x[k] = p.x;
        y[k] = p.y;
        z[k] = p.z;
        d[k] = acc;
        k++;
        prev = p;
      }
    }
    this.xs = Arrays.copyOf(x, k);
    this.ys = Arrays.copyOf(y, k);
    this.zs = Arrays.copyOf(z, k);
    this.dist = Arrays.copyOf(d, k);
    this.length = acc;
  }

  public double length() {
    return length;
  }

  public Vec3 posAt(double s) {
    int i = segment(s);
    // Because segment() clamps, s below 0 or above length gives t outside [0, 1] and extrapolates
    // along the first or last chord; the 1e-9 floor covers coincident samples.
    double t = (s - dist[i]) / Math.max(1e-9, dist[i + 1] - dist[i]);
    return new Vec3(xs[i] + (xs[i + 1] - xs[i]) * t, ys[i] + (ys[i + 1] - ys[i]) * t,
      zs[i] + (zs[i + 1] - zs[i]) * t);
  }

  public Vec3 tangentAt(double s) {
    // Central difference from sample i-1 to i+2, clamped at the ends; if the points coincide it
    // falls back to +z.
    int i = segment(s), a = Math.max(0, i - 1), b = Math.min(xs.length - 1, i + 2);
    Vec3 t = new Vec3(xs[b] - xs[a], ys[b] - ys[a], zs[b] - zs[a]);
    double l = t.length();
    return l < 1e-9 ? new Vec3(0, 0, 1) : t.scale(1 / l);
  }

  /** Abscisse {@code s} de l'échantillon le plus proche de {@code p}. */
  public double nearestS(Vec3 p) {
    // Linear scan over every sample; it returns the sample's arc length without projecting onto
    // the chord, and a tie keeps the first sample.
    double best = Double.MAX_VALUE, bestS = 0;
    for (int i = 0; i < xs.length; i++) {
      double dx = xs[i] - p.x, dy = ys[i] - p.y, dz = zs[i] - p.z, d2 = dx * dx + dy * dy + dz * dz;
      if (d2 < best) {
        best = d2;
        bestS = dist[i];
      }
    }
    return bestS;
  }

  /** Indice du dernier échantillon avec {@code dist <= s} (recherche binaire), borné à l'avant-dernier. */
  private int segment(double s) {
    if (s <= 0) {
      return 0;
    }
    if (s >= length) {
      // Stops at the second-to-last index so that index i + 1 exists.
      return dist.length - 2;
    }
    int lo = 0, hi = dist.length - 1;
    while (hi - lo > 1) {
      int mid = (lo + hi) >>> 1;
      if (dist[mid] <= s) {
        lo = mid;
      } else {
        hi = mid;
      }
    }
    return lo;
  }

  /** Catmull-Rom centripète (alpha = 0,5) : ni nœuds pincés ni boucles, contrairement au uniforme. */
  private static Vec3 centripetal(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double u) {
    // Knot spacing is the square root of each chord; the 1e-6 floor keeps the knots strictly
    // increasing when points repeat, so lerp never divides by zero.
    double t0 = 0, t1 = t0 + Math.sqrt(Math.max(1e-6, p0.distanceTo(p1))),
      t2 = t1 + Math.sqrt(Math.max(1e-6, p1.distanceTo(p2))),
      t3 = t2 + Math.sqrt(Math.max(1e-6, p2.distanceTo(p3)));
    // u = 0 maps to p1 and u = 1 to p2.
    double t = t1 + (t2 - t1) * u;
    Vec3 a1 = lerp(p0, p1, t0, t1, t), a2 = lerp(p1, p2, t1, t2, t), a3 = lerp(p2, p3, t2, t3, t),
      b1 = lerp(a1, a2, t0, t2, t), b2 = lerp(a2, a3, t1, t3, t);
    return lerp(b1, b2, t1, t2, t);
  }

  private static Vec3 lerp(Vec3 a, Vec3 b, double ta, double tb, double t) {
    double w = (t - ta) / (tb - ta);
    return a.scale(1 - w).add(b.scale(w));
  }
}
