/*
 * Builds the mesh of one track segment into a MeshBuilder, with coordinates relative to a given
 * origin. The segment is sampled into frames (position, tangent, lateral, up and skirt height),
 * and Frame.at maps profile coordinates (lateral, height) onto the curve. The ballast profile is
 * extruded between consecutive frames, then each rail profile at plus and minus RAIL_CENTER.
 * Sleepers are placed along the length, with four clips each when details is set.
 */
package fr.beltavan.rail.client.model;

import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackSegment;

import net.minecraft.world.phys.Vec3;

/**
 * Genere le mesh d'une voie posee : ballast et jupes, 2 rails profiles,
 * traverses et attaches le long du segment.
 */
public final class TrackMesh {

    /** Ecart lateral de l'axe de chaque rail. */
    public static final double RAIL_CENTER = 0.7534;

    /** Coordonnees UV par element de la voie. */
    public record Tex(float[] ballast, float[] sleeper, float[] head, float[] web, float[] clip, float[] skirt) {
        /** Jupe = ballast. */
        public Tex(float[] ballast, float[] sleeper, float[] head, float[] web, float[] clip) {
            this(ballast, sleeper, head, web, clip, ballast);
        }
    }

    /** Profil d'un rail (lateral, hauteur) autour de son axe. */
    static final double[][] RAIL = {{-0.075, 0.212}, {0.075, 0.212}, {0.075, 0.232}, {0.013, 0.247}, {0.013, 0.328},
            {0.036, 0.336}, {0.036, 0.384}, {-0.036, 0.384}, {-0.036, 0.336}, {-0.013, 0.328}, {-0.013, 0.247},
            {-0.075, 0.232}};

    /** Profil du ballast (lateral, hauteur), descendant a -d sur les cotes. */
    static double[][] ballast(double d) {
        // Top surface spans plus and minus 1.27 at height 0.13, shoulders drop to plus and minus
        // 1.62 at -0.04, and the bottom corners sit at -d.
        return new double[][]{{-1.62, -d}, {-1.62, -0.04}, {-1.27, 0.13}, {1.27, 0.13}, {1.62, -0.04}, {1.62, -d}};
    }

    private TrackMesh() {}

    private record Frame(Vec3 p, Vec3 t, Vec3 n, Vec3 u, double skirt) {
        /** Point a l'ecart lateral lat et a la hauteur up. */
        Vec3 at(double lat, double up) {
            return p.add(n.scale(lat)).add(u.scale(up));
        }
    }

    private static Frame frame(TrackSegment s, double at, Vec3 o) {
        Vec3 p = s.posAt(at).subtract(o); // relatif a l'origine
        Vec3 t = s.tangentAt(at);
        // Horizontal perpendicular to the tangent in the XZ plane, used as the lateral axis.
        Vec3 n = new Vec3(-t.z, 0, t.x);
        n = n.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : n.normalize(); // tangente verticale : n=+X
        Vec3 u = n.cross(t).normalize();
        // n×t can point down depending on orientation, so it is flipped to keep profile heights
        // above the track.
        if (u.y < 0) u = u.reverse();
        // Hauteur de jupe : de la voie jusqu'au niveau de remplissage, au moins 0.04.
        double wy = s.posAt(at).y;
        // If TrackFill.level(wy) returned 5.0 for wy 5.3, the skirt would be 0.3; a level at or
        // above wy gives the minimum 0.04.
        double skirt = Math.max(0.04, wy - TrackFill.level(wy));
        return new Frame(p, t, n, u, skirt);
    }

    private static float[] f(Vec3 v) {
        return new float[]{(float) v.x, (float) v.y, (float) v.z};
    }

    public static void build(MeshBuilder mb, TrackSegment s, Vec3 origin, Tex tex, boolean details) {
        double len = s.length();
        // One interval per 0.5 or less, at least one: a length of 1.2 gives 3 intervals and frames
        // at 0, 0.4, 0.8 and 1.2.
        int n = Math.max(1, (int) Math.ceil(len / 0.5));
        Frame[] frames = new Frame[n + 1];
        for (int i = 0; i <= n; i++) {
            frames[i] = frame(s, len * i / n, origin);
        }
        for (int i = 0; i < n; i++) {
            double[][] b0 = ballast(frames[i].skirt());
            double[][] b1 = ballast(frames[i + 1].skirt());
            for (int e = 0; e < b0.length; e++) {
                // Wraps to close the profile, so edge 5 joins the two bottom corners and is drawn
                // as a band.
                int e2 = (e + 1) % b0.length;
                // aretes 0 et 4 : jupes laterales
                if (e != 0 && e != 4) {
                    band(mb, frames[i], frames[i + 1], 0, b0[e], b0[e2], b1[e], b1[e2], tex.ballast(), true);
                } else {
                    skirt(mb, frames[i], frames[i + 1], b0[e], b0[e2], b1[e], b1[e2], i, tex.skirt());
                }
            }
        }
        for (int side : new int[]{-1, 1}) {
            double c = side * RAIL_CENTER;
            for (int i = 0; i < n; i++) {
                // arete 0 (dessous du patin) omise ; arete 6 = dessus du champignon
                for (int e = 1; e < RAIL.length; e++) {
                    // The rail profile does not change along the track, so the same edge serves
                    // for both ends.
                    band(mb, frames[i], frames[i + 1], c, RAIL[e], RAIL[(e + 1) % RAIL.length], RAIL[e],
                            RAIL[(e + 1) % RAIL.length], e == 6 ? tex.head() : tex.web(), false);
                }
            }
        }
        // Sleeper count is floor(len / 0.6), at least 1: a length of 2.0 gives 3 sleepers centred
        // at len/6, len/2 and 5len/6.
        int m = Math.max(1, (int) Math.floor(len / 0.6));
        for (int k = 0; k < m; k++) {
            Frame f = frame(s, (k + 0.5) * len / m, origin);
            // Spans heights 0.062 to 0.212, so its top meets the underside of the rail foot.
            box(mb, f, 0, 0.137, 0.13, 1.3, 0.075, tex.sleeper());
            if (details) {
                for (int side : new int[]{-1, 1}) {
                    for (int o : new int[]{-1, 1}) {
                        // Clips sit 0.11 either side of each rail axis, just above the rail foot.
                        box(mb, f, side * RAIL_CENTER + o * 0.11, 0.225, 0.045, 0.03, 0.016, tex.clip());
                    }
                }
            }
        }
    }

    private static void band(MeshBuilder mb, Frame f0, Frame f1, double c, double[] a, double[] b, double[] a1,
                             double[] b1, float[] tex, boolean clockwise) {
        // Joins profile edge a to b on f0 with a1 to b1 on f1, both shifted laterally by c.
        Vec3 q0 = f0.at(c + a[0], a[1]);
        Vec3 q1 = f0.at(c + b[0], b[1]);
        Vec3 q2 = f1.at(c + b1[0], b1[1]);
        Vec3 q3 = f1.at(c + a1[0], a1[1]);
        // arete degeneree au debut : normale prise sur la fin
        if (Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]) < 1e-6) {
            a = a1;
            b = b1;
        }
        double dl = b[0] - a[0];
        double du = b[1] - a[1];
        // Turns the edge direction 90° in f0's frame. For the rail top (edge 6), dl = -0.072 gives
        // +u. For the ballast top, dl = 2.54 gives -u, which clockwise then reverses.
        Vec3 h = f0.n().scale(du).add(f0.u().scale(-dl));
        if (clockwise) h = h.reverse();
        mb.quad(f(q0), f(q1), f(q2), f(q3), MeshBuilder.uv(tex, 0, 0), MeshBuilder.uv(tex, 1, 0),
                MeshBuilder.uv(tex, 1, 1), MeshBuilder.uv(tex, 0, 1), (float) h.x, (float) h.y, (float) h.z);
    }

    private static void skirt(MeshBuilder mb, Frame f0, Frame f1, double[] a, double[] b, double[] a1, double[] b1,
                              int i, float[] tex) {
        Vec3 q0 = f0.at(a[0], a[1]);
        Vec3 q1 = f0.at(b[0], b[1]);
        Vec3 q2 = f1.at(b1[0], b1[1]);
        Vec3 q3 = f1.at(a1[0], a1[1]);
        // With a skirt of 0.04 at both frames the side edge has zero length, so no quad is
        // emitted.
        if (q0.distanceToSqr(q1) < 1e-8 && q2.distanceToSqr(q3) < 1e-8) return;
        // U alterne par demi-texture d'un troncon a l'autre
        double u0 = i % 2 * 0.5;
        double u1 = u0 + 0.5;
        // The bottom at height -skirt maps to V 1. With a skirt of 0.5, the top at -0.04 maps to
        // 0.54; skirts over 1.04 clamp the top to 0.
        double v0a = 1 - (f0.skirt() + a[1]);
        double v0b = 1 - (f0.skirt() + b[1]);
        double v1b = 1 - (f1.skirt() + b1[1]);
        double v1a = 1 - (f1.skirt() + a1[1]);
        // Outward lateral normal, chosen by the side of the profile the edge lies on.
        Vec3 h = f0.n().scale(a[0] < 0 ? -1 : 1);
        mb.quad(f(q0), f(q1), f(q2), f(q3), MeshBuilder.uv(tex, u0, clamp(v0a)), MeshBuilder.uv(tex, u0, clamp(v0b)),
                MeshBuilder.uv(tex, u1, clamp(v1b)), MeshBuilder.uv(tex, u1, clamp(v1a)), (float) h.x, (float) h.y,
                (float) h.z);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }

    /** Boite sans face inferieure, de demi-dimensions ht (tangente), hn (laterale), hu (hauteur). */
    private static void box(MeshBuilder mb, Frame f, double lat, double up, double ht, double hn, double hu,
                            float[] tex) {
        Vec3 c = f.at(lat, up);
        Vec3 T = f.t().scale(ht);
        Vec3 N = f.n().scale(hn);
        Vec3 U = f.u().scale(hu);
        Vec3[][] faces = {{U, T, N}, {N, T, U}, {N.reverse(), T, U}, {T, N, U}, {T.reverse(), N, U}};
        for (Vec3[] fc : faces) {
            Vec3 ctr = c.add(fc[0]);
            Vec3 a = fc[1];
            Vec3 b = fc[2];
            mb.quad(f(ctr.subtract(a).subtract(b)), f(ctr.add(a).subtract(b)), f(ctr.add(a).add(b)),
                    f(ctr.subtract(a).add(b)), MeshBuilder.uv(tex, 0, 1), MeshBuilder.uv(tex, 1, 1),
                    MeshBuilder.uv(tex, 1, 0), MeshBuilder.uv(tex, 0, 0), (float) fc[0].x, (float) fc[0].y,
                    (float) fc[0].z);
        }
    }
}
