package fr.beltavan.rail.core;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Tracé libre « TerraFirma » : enchaîne droites et arcs de cercle entre des waypoints 2D, avec un rayon jamais
 * inférieur au minimum du gabarit (sauf quand le point à atteindre l'impose) et plafonné à {@link #PREF_MAX}.
 */
public final class TfTrace {
  /** Rayon préférentiel maximal. */
  public static final double PREF_MAX = 300.0;
  /** Virage jugé rectiligne sous ce déport angulaire (°). */
  public static final double STRAIGHT_DEG = 0.5;

  private TfTrace() {}

  /** Rayon préférentiel TerraFirma. */
  public static double prefRadius(double distToRail, double minRadius) {
    return Math.max(minRadius, Math.min(PREF_MAX, 0.6 * distToRail));
  }

  /** Vitesse de consigne à un rayon : mêmes paliers que le train. */
  public static int speed(double radius) {
    return TrackPlanner.adviceSpeed(radius);
  }

  /** Accumulateur des échantillons {@code {x, z, pass, break}}, des courbes émises et de la longueur. */
  private static final class Out {
    final List<double[]> s = new ArrayList<>();
    final List<TraceAlignment.Curve> curves = new ArrayList<>();
    double len, step, x, z;

    void add(double qx, double qz, int pass, boolean brk) {
      s.add(new double[]{qx, qz, pass, brk ? 1.0 : 0.0});
      x = qx;
      z = qz;
    }
  }

  /**
   * Trace le chemin passant par les waypoints. Sans cap de départ, le premier tronçon est une droite ; si un cap
   * d'arrivée est donné, le dernier tronçon est un chemin de Dubins ; sinon chaque tronçon est un arc suivi d'une
   * droite.
   *
   * <p>Points émis : {@code {x, z, pass, break}}, {@code pass} étant l'indice du tronçon.
   */
  public static TraceAlignment.Result build(List<double[]> pts, @Nullable double[] startDir,
      @Nullable double[] endDir, double minRadius, double step) {
    List<double[]> p = new ArrayList<>();
    for (double[] q : pts) { // waypoints quasi confondus ignorés
      if (p.isEmpty() || Math.hypot(q[0] - p.get(p.size() - 1)[0], q[1] - p.get(p.size() - 1)[1]) >= 0.5) {
        p.add(q);
      }
    }
    Out o = new Out();
    o.step = step;
    if (p.isEmpty()) {
      return new TraceAlignment.Result(o.s, o.curves, 0);
    }
    o.add(p.get(0)[0], p.get(0)[1], 0, true);
    if (p.size() < 2) {
      return new TraceAlignment.Result(o.s, o.curves, 0);
    }
    double[] t = startDir == null ? null : unit(startDir[0], startDir[1]);
    for (int i = 0; i + 1 < p.size(); i++) {
      double[] b = p.get(i + 1);
      boolean last = i + 2 == p.size();
      if (t == null) { // pas de cap de départ : une droite, pas d'arc
        t = unit(b[0] - o.x, b[1] - o.z);
        line(o, b[0], b[1], i, true);
      } else if (last && endDir != null) {
        t = dubins(o, t, b, unit(endDir[0], endDir[1]), i, minRadius);
      } else {
        t = curveStraight(o, t, b, i, minRadius);
      }
    }
    o.s.get(o.s.size() - 1)[3] = 1; // coupure forcée sur le dernier échantillon
    return new TraceAlignment.Result(o.s, o.curves, o.len);
  }

  /**
   * Rejoint {@code b} depuis le point courant au cap {@code t} : droite si le déport angulaire est négligeable,
   * sinon arc tangent puis droite jusqu'à {@code b}. Renvoie le cap d'arrivée.
   */
  static double[] curveStraight(Out o, double[] t, double[] b, int pass, double minR) {
    double ax = o.x, az = o.z;
    double rx = b[0] - ax, rz = b[1] - az, dist = Math.hypot(rx, rz);
    double fwd = t[0] * rx + t[1] * rz, lat = -t[1] * rx + t[0] * rz;
    double ang = Math.toDegrees(Math.atan2(Math.abs(lat), fwd));
    if (dist < 1e-6) {
      return t;
    }
    if (ang < STRAIGHT_DEG) {
      line(o, b[0], b[1], pass, true);
      return unit(rx, rz);
    }
    double r0 = dist * dist / (2 * Math.abs(lat)); // rayon de l'arc tangent passant exactement par b
    boolean tight = r0 < minR - 1e-6;
    double R = tight ? r0 : Math.min(r0, prefRadius(dist, minR));
    // centre du côté du point visé
    double side = lat != 0 ? Math.signum(lat) : 1;
    double cx = ax - t[1] * side * R, cz = az + t[0] * side * R, sense = side;
    // point de tangence de la droite menant à b
    double vx = b[0] - cx, vz = b[1] - cz, q = Math.hypot(vx, vz), tx, tz;
    if (q <= R * (1 + 1e-9)) {
      tx = b[0];
      tz = b[1];
    } else {
      double th = Math.atan2(vz, vx), be = Math.acos(R / q), cand = th - sense * be;
      tx = cx + R * Math.cos(cand);
      tz = cz + R * Math.sin(cand);
    }
    arc(o, cx, cz, R, sense, tx, tz, pass, pass, tight);
    if (Math.hypot(b[0] - o.x, b[1] - o.z) > 1e-6) {
      line(o, b[0], b[1], pass, true);
    }
    double[] d = Math.hypot(b[0] - tx, b[1] - tz) > 1e-6 ? unit(b[0] - tx, b[1] - tz)
      : new double[]{-sense * (tz - cz) / R, sense * (tx - cx) / R};
    return d;
  }

  /**
   * Plus court chemin arc-droite-arc (Dubins) à rayon constant entre le point courant au cap {@code t} et
   * {@code b} au cap {@code tb}.
   */
  static double[] dubins(Out o, double[] t, double[] b, double[] tb, int pass, double minR) {
    double dist = Math.hypot(b[0] - o.x, b[1] - o.z);
    double R = Math.max(minR, Math.min(PREF_MAX, dist * 0.3));
    double[] best = null;
    double bestLen = Double.MAX_VALUE;
    for (int s1 : new int[]{1, -1}) {
      for (int s2 : new int[]{1, -1}) {
        double[] c = dubinsPath(o.x, o.z, t, b, tb, R, s1, s2);
        if (c != null && c[0] < bestLen) {
          bestLen = c[0];
          best = c;
        }
      }
    }
    if (best == null) { // aucun chemin faisable : une droite
      line(o, b[0], b[1], pass, true);
      return tb;
    }
    arc(o, best[1], best[2], R, best[3], best[4], best[5], pass, pass, false);
    line(o, best[6], best[7], pass, true);
    arc(o, best[8], best[9], R, best[10], b[0], b[1], pass, pass, false);
    return tb;
  }

  /** Chemin de Dubins pour un couple de sens (1 = gauche, -1 = droite), ou null si infaisable. */
  @Nullable
  private static double[] dubinsPath(double ax, double az, double[] t, double[] b, double[] tb, double R, int s1, int s2) {
    double c1x = ax - t[1] * s1 * R, c1z = az + t[0] * s1 * R;
    double c2x = b[0] - tb[1] * s2 * R, c2z = b[1] + tb[0] * s2 * R;
    double vx = c2x - c1x, vz = c2z - c1z, D1 = Math.hypot(vx, vz);
    double[] d; // direction de la droite
    if (s1 == s2) { // même sens : tangente extérieure, parallèle aux centres
      if (D1 < 1e-9) {
        return null;
      }
      d = new double[]{vx / D1, vz / D1};
    } else { // sens opposés : tangente intérieure
      if (D1 < 2 * R) {
        return null;
      }
      double al = Math.atan2(vz, vx), phi = al - Math.asin(-2 * s1 * R / D1);
      d = new double[]{Math.cos(phi), Math.sin(phi)};
    }
    double p1x = c1x + s1 * R * d[1], p1z = c1z - s1 * R * d[0]; // points de tangence
    double p2x = c2x + s2 * R * d[1], p2z = c2z - s2 * R * d[0];
    double straight = (p2x - p1x) * d[0] + (p2z - p1z) * d[1];
    if (straight < -1e-6) {
      return null; // droite à rebours : chemin dégénéré
    }
    double sw1 = sweep(ax - c1x, az - c1z, p1x - c1x, p1z - c1z, s1);
    double sw2 = sweep(p2x - c2x, p2z - c2z, b[0] - c2x, b[1] - c2z, s2);
    return new double[]{R * (sw1 + sw2) + Math.max(0, straight), c1x, c1z, s1, p1x, p1z, p2x, p2z, c2x, c2z, s2};
  }

  /** Droite du point courant à b, échantillonnée au pas ; {@code breakAtEnd} marque une coupure au bout. */
  private static void line(Out o, double bx, double bz, int pass, boolean breakAtEnd) {
    double ax = o.x, az = o.z;
    double l = Math.hypot(bx - ax, bz - az);
    if (l < 1e-6) {
      return;
    }
    int n = Math.max(1, (int) Math.ceil(l / o.step));
    for (int k = 1; k <= n; k++) {
      o.add(ax + (bx - ax) * k / n, az + (bz - az) * k / n, pass, k == n && breakAtEnd);
    }
    o.len += l;
  }

  /**
   * Arc du point courant au point (ex, ez), à rayon et sens donnés, avec une coupure au moins tous les 60°. La
   * première moitié reçoit {@code passA}, la seconde {@code passB}. La courbe est signalée si elle est
   * {@code tight} ou dépasse 150°.
   */
  private static void arc(Out o, double cx, double cz, double R, double sense, double ex, double ez,
      int passA, int passB, boolean tight) {
    double ux = o.x - cx, uz = o.z - cz, sw = sweep(ux, uz, ex - cx, ez - cz, sense);
    if (sw < 1e-6) {
      return;
    }
    double a0 = Math.atan2(uz, ux), len = R * sw;
    int n = Math.max(2, (int) Math.ceil(len / o.step));
    int every = Math.max(1, (int) Math.ceil(n / Math.max(1, Math.ceil(sw / Math.toRadians(60)))));
    double mx = 0, mz = 0;
    for (int k = 1; k <= n; k++) {
      double a = a0 + sense * sw * k / n;
      double qx = k == n ? ex : cx + R * Math.cos(a);
      double qz = k == n ? ez : cz + R * Math.sin(a);
      if (k == n / 2) { // milieu de l'arc
        mx = qx;
        mz = qz;
      }
      o.add(qx,
        qz,
        k * 2 <= n ? passA : passB,
        k == n || k % every == 0);

    }
    o.len += len;
    o.curves.add(new TraceAlignment.Curve(passA, mx, mz, R, Math.toDegrees(sw),
      len, tight || sw > Math.toRadians(150)));
  }

  /** Balayage angulaire de u vers v dans le sens donné, dans [0, 2π) ; un tour quasi complet compte pour 0. */
  private static double sweep(double ux, double uz, double vx, double vz, double sense) {
    double a = sense * (Math.atan2(vz, vx) - Math.atan2(uz, ux));
    while (a < 0) {
      a += 2 * Math.PI;
    }
    while (a >= 2 * Math.PI) {
      a -= 2 * Math.PI;
    }
    return a > 2 * Math.PI - 1e-9 ? 0 : a;
  }

  private static double[] unit(double x, double z) {
    double l = Math.hypot(x, z);
    return l < 1e-12 ? new double[]{1, 0} : new double[]{x / l, z / l};
  }

  /** Cap d'arrivée (deux derniers échantillons), ou null s'il y en a moins de deux. */
  @Nullable
  public static double[] endDir(TraceAlignment.Result r) {
    List<double[]> s = r.samples();
    if (s.size() < 2) {
      return null;
    }
    double[] a = s.get(s.size() - 2), b = s.get(s.size() - 1);
    return unit(b[0] - a[0], b[1] - a[1]);
  }

}
