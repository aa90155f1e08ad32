package fr.beltavan.rail.client.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Constructeur de mesh avec matrice courante (translate/rotate/scale/push/pop)
 * et primitives : quads, boites, cylindres, cones, extrusions et polygones.
 * Chaque sommet occupe {@link #STRIDE} floats.
 */
public final class MeshBuilder {
    public static final int STRIDE = 8; // x,y,z,u,v,nx,ny,nz

    private float[] verts = new float[8 * 1024];
    private int n;
    private final ArrayDeque<Matrix4f> stack = new ArrayDeque<>();
    private Matrix4f m = new Matrix4f();

    /** Indices des faces dans {@link #box}. */
    public static final int DOWN = 0;
    public static final int UP = 1;
    public static final int NORTH = 2;
    public static final int SOUTH = 3;
    public static final int WEST = 4;
    public static final int EAST = 5;

    public MeshBuilder push() { stack.push(new Matrix4f(m)); return this; }
    public MeshBuilder pop() { m = stack.pop(); return this; }
    public MeshBuilder translate(double x, double y, double z) { m.translate((float) x, (float) y, (float) z); return this; }
    public MeshBuilder rotX(double deg) { m.rotateX((float) Math.toRadians(deg)); return this; }
    public MeshBuilder rotY(double deg) { m.rotateY((float) Math.toRadians(deg)); return this; }
    public MeshBuilder rotZ(double deg) { m.rotateZ((float) Math.toRadians(deg)); return this; }
    public MeshBuilder scale(double sx, double sy, double sz) { m.scale((float) sx, (float) sy, (float) sz); return this; }

    public boolean isEmpty() { return n == 0; }

    public float[] build() {
        return smooth(java.util.Arrays.copyOf(verts, n), SMOOTH_DEG);
    }

    // ---------------------------------------------------------------- lissage

    /** Seuil de lissage angulaire (deg) : les normales voisines a moins de ce
     * seuil fusionnent, les bords plus vifs restent nets. */
    public static final double SMOOTH_DEG = 36.0;

    /** Lissage des normales partagees par position, fusionnees si l'angle &lt;
     * {@code maxDeg}.
     *
     * <p>Les sommets consecutifs d'un meme quad (ex. sommet duplique d'un tri)
     * ne comptent qu'une fois dans la moyenne.</p> */
    public static float[] smooth(float[] buf, double maxDeg) {
        int vc = buf.length / STRIDE;
        if (vc == 0) return buf;
        float cosT = (float) Math.cos(Math.toRadians(maxDeg));
        Map<Long, ArrayList<Integer>> byPos = new HashMap<>();
        // table position quantifiée -> index de vertex (grid 2000 = 5e-4 block).
        // Regroupe les vertices partageant la même position pour moyenner leurs normales.
        for (int v = 0; v < vc; v++) {
            int i = v * STRIDE;
            long kx = Math.round(buf[i] * 2000.0) & 0x1FFFFF, ky = Math.round(buf[i + 1] * 2000.0) & 0x1FFFFF, kz = Math.round(buf[i + 2] * 2000.0) & 0x1FFFFF;
            byPos.computeIfAbsent((kx << 42) | (ky << 21) | kz, k -> new ArrayList<>()).add(v);
        }
        float[] out = buf.clone();
        for (var group : byPos.values()) {
            if (group.size() < 2) continue; // position unique : rien a lisser
            for (int v : group) {
                int i = v * STRIDE; // normale de ce sommet aux indices 5,6,7
                float nx = buf[i + 5], ny = buf[i + 6], nz = buf[i + 7];
                float ax = 0, ay = 0, az = 0;
                int lastQuad = -1;
                for (int w : group) {
                    int j = w * STRIDE;
                    if (w / 4 == lastQuad) continue; // meme quad : deja compte
                    if (nx * buf[j + 5] + ny * buf[j + 6] + nz * buf[j + 7] < cosT) continue; // hors seuil
                    lastQuad = w / 4;
                    ax += buf[j + 5]; ay += buf[j + 6]; az += buf[j + 7];
                }
                float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                if (len < 1e-6f) continue;
                out[i + 5] = ax / len; out[i + 6] = ay / len; out[i + 7] = az / len;
            }
        }
        return out;
    }

    // ------------------------------------------------------------ UV

    /** UV a partir d'une fenetre {@code r={u0,v0,u1,v1}}. */
    public static float[] uv(float[] r, double s, double t) {
        return new float[]{(float) (r[0] + (r[2] - r[0]) * s), (float) (r[1] + (r[3] - r[1]) * t)};
    }

    // ---------------------------------------------------------------- primitives

    /**
     * Quad (p0 -> p1 -> p2 -> p3, UV t0..t3) transforme par la matrice courante.
     * La normale est orientee vers la direction {@code hx,hy,hz} ; sinon l'ordre
     * des sommets est inverse. Un quad degenere est ignore.
     */
    public void quad(float[] p0, float[] p1, float[] p2, float[] p3,
                     float[] t0, float[] t1, float[] t2, float[] t3,
                     float hx, float hy, float hz) {
        Vector3f a = m.transformPosition(new Vector3f(p0[0], p0[1], p0[2]));
        Vector3f b = m.transformPosition(new Vector3f(p1[0], p1[1], p1[2]));
        Vector3f c = m.transformPosition(new Vector3f(p2[0], p2[1], p2[2]));
        Vector3f d = m.transformPosition(new Vector3f(p3[0], p3[1], p3[2]));
        Vector3f hint = m.transformDirection(new Vector3f(hx, hy, hz));
        // Normale via les diagonales ; repli sur le triangle abc si elles sont degenerees.
        Vector3f nrm = new Vector3f(c).sub(a).cross(new Vector3f(d).sub(b));
        if (nrm.lengthSquared() < 1e-14f) {
            nrm = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a));
            if (nrm.lengthSquared() < 1e-14f) return;
        }
        if (nrm.dot(hint) < 0) {
            nrm.negate();
            Vector3f tv = b; b = d; d = tv;
            float[] tp = t1; t1 = t3; t3 = tp;
        }
        nrm.normalize();
        put(a, t0, nrm); put(b, t1, nrm); put(c, t2, nrm); put(d, t3, nrm);
    }

    public void tri(float[] p0, float[] p1, float[] p2, float[] t0, float[] t1, float[] t2,
                    float hx, float hy, float hz) {
        quad(p0, p1, p2, p2, t0, t1, t2, t2, hx, hy, hz);
    }

    private void put(Vector3f p, float[] t, Vector3f nrm) {
        if (n + STRIDE > verts.length) verts = java.util.Arrays.copyOf(verts, verts.length * 2);
        verts[n++] = p.x; verts[n++] = p.y; verts[n++] = p.z;
        verts[n++] = t[0]; verts[n++] = t[1];
        verts[n++] = nrm.x; verts[n++] = nrm.y; verts[n++] = nrm.z;
    }

    /** point local en double -> float[3]. */
    static float[] p(double x, double y, double z) { return new float[]{(float) x, (float) y, (float) z}; }

    // ---------------------------------------------------------------- primitives haut niveau

    /**
     * Boite AABB dans le repere local. {@code faces} = 1 (toutes les faces meme
     * fenetre) ou 6 fenetres normalisees dans l'ordre DOWN,UP,NORTH,SOUTH,WEST,EAST.
     */
    public MeshBuilder box(double x0, double y0, double z0, double x1, double y1, double z1, float[]... faceWins) {
        float[][] F = new float[6][];
        if (faceWins.length == 1) java.util.Arrays.fill(F, faceWins[0]);
        else System.arraycopy(faceWins, 0, F, 0, Math.min(6, faceWins.length));
        float[] bl = {0, 1}, br = {1, 1}, tr = {1, 0}, tl = {0, 0};
        if (F[EAST] != null)  face(F[EAST],  p(x1, y0, z1), p(x1, y0, z0), p(x1, y1, z0), p(x1, y1, z1), 1, 0, 0);
        if (F[WEST] != null)  face(F[WEST],  p(x0, y0, z0), p(x0, y0, z1), p(x0, y1, z1), p(x0, y1, z0), -1, 0, 0);
        if (F[SOUTH] != null) face(F[SOUTH], p(x0, y0, z1), p(x1, y0, z1), p(x1, y1, z1), p(x0, y1, z1), 0, 0, 1);
        if (F[NORTH] != null) face(F[NORTH], p(x1, y0, z0), p(x0, y0, z0), p(x0, y1, z0), p(x1, y1, z0), 0, 0, -1);
        if (F[UP] != null)    face(F[UP],    p(x1, y1, z0), p(x0, y1, z0), p(x0, y1, z1), p(x1, y1, z1), 0, 1, 0);
        if (F[DOWN] != null)  face(F[DOWN],  p(x0, y0, z0), p(x1, y0, z0), p(x1, y0, z1), p(x0, y0, z1), 0, -1, 0);
        return this;
    }

    /** Boite centree sur (cx,cy,cz) de dimension wx*hy*hz. */
    public MeshBuilder boxC(double cx, double cy, double cz, double wx, double hy, double hz, float[]... faceWins) {
        return box(cx - wx / 2, cy - hy / 2, cz - hz / 2, cx + wx / 2, cy + hy / 2, cz + hz / 2, faceWins);
    }

    private void face(float[] W, float[] a, float[] b, float[] c, float[] d, float hx, float hy, float hz) {
        quad(a, b, c, d, uv(W, 0, 1), uv(W, 1, 1), uv(W, 1, 0), uv(W, 0, 0), hx, hy, hz);
    }

    /**
     * Panneau 4 sommets (abcd) double face, UNE seule fenetre UV etiree.
     * Normale via les diagonales ac et bd.
     */
    public MeshBuilder panel(float[] W, float[] a, float[] b, float[] c, float[] d) {
        Vector3f n = new Vector3f(c[0] - a[0], c[1] - a[1], c[2] - a[2])
                .cross(new Vector3f(d[0] - b[0], d[1] - b[1], d[2] - b[2]));
        quad(a, b, c, d, uv(W, 0, 1), uv(W, 1, 1), uv(W, 1, 0), uv(W, 0, 0), n.x, n.y, n.z);
        quad(a, b, c, d, uv(W, 0, 1), uv(W, 1, 1), uv(W, 1, 0), uv(W, 0, 0), -n.x, -n.y, -n.z); // dos
        return this;
    }

    /** Cylindre de rayon r entre deux points, meme texture aux deux bouts. */
    public MeshBuilder cylinder(float[] a, float[] b, double r, int seg, float[] lat, float[] cap) {
        return cone(a, b, r, r, seg, lat, cap, cap);
    }

    /** Cone (rayon r0&rarr;r1) entre deux points. Lateral en 1 fenetre,
     * bouts en 1 fenetre chacun ; null => face omise. */
    public MeshBuilder cone(float[] a, float[] b, double r0, double r1, int seg,
                            float[] lat, float[] cap0, float[] cap1) {
        Vector3f A = new Vector3f(a[0], a[1], a[2]), B = new Vector3f(b[0], b[1], b[2]);
        Vector3f ax = new Vector3f(B).sub(A);
        if (ax.lengthSquared() < 1e-12f) return this;
        ax.normalize();
        Vector3f ref = Math.abs(ax.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        Vector3f u = new Vector3f(ref).cross(ax).normalize();
        Vector3f v = new Vector3f(ax).cross(u).normalize();
        float[][] ra = new float[seg + 1][], rb = new float[seg + 1][];
        float[][] dirs = new float[seg + 1][];
        for (int i = 0; i <= seg; i++) {
            double t = 2 * Math.PI * i / seg;
            float cx = (float) Math.cos(t), sx = (float) Math.sin(t);
            float ddx = u.x * cx + v.x * sx, ddy = u.y * cx + v.y * sx, ddz = u.z * cx + v.z * sx;
            dirs[i] = new float[]{ddx, ddy, ddz};
            ra[i] = p(A.x + ddx * r0, A.y + ddy * r0, A.z + ddz * r0);
            rb[i] = p(B.x + ddx * r1, B.y + ddy * r1, B.z + ddz * r1);
        }
        if (lat != null) for (int i = 0; i < seg; i++) {
            float[] dm = {(dirs[i][0] + dirs[i + 1][0]) / 2, (dirs[i][1] + dirs[i + 1][1]) / 2, (dirs[i][2] + dirs[i + 1][2]) / 2};
            double s0 = (double) i / seg, s1 = (double) (i + 1) / seg;
            quad(ra[i], ra[i + 1], rb[i + 1], rb[i], uv(lat, s0, 1), uv(lat, s1, 1), uv(lat, s1, 0), uv(lat, s0, 0), dm[0], dm[1], dm[2]);
        }
        if (cap0 != null) disc(A, ra, dirs, cap0, -ax.x, -ax.y, -ax.z, seg);
        if (cap1 != null) disc(B, rb, dirs, cap1, ax.x, ax.y, ax.z, seg);
        return this;
    }

    private void disc(Vector3f c, float[][] ring, float[][] dirs, float[] fen, float hx, float hy, float hz, int seg) {
        float[] pc = p(c.x, c.y, c.z);
        float[] tc = uv(fen, .5, .5);
        for (int i = 0; i < seg; i += 2) {
            int i1 = Math.min(i + 1, seg), i2 = Math.min(i + 2, seg);
            quad(pc, ring[i], ring[i1], ring[i2], tc, cuv(fen, i, seg), cuv(fen, i1, seg), cuv(fen, i2, seg), hx, hy, hz);
        }
    }

    private static float[] cuv(float[] fen, int i, int seg) {
        double t = 2 * Math.PI * i / seg;
        return uv(fen, .5 + .5 * Math.cos(t), .5 + .5 * Math.sin(t));
    }

    /** Cylindre axe X / Y / Z centre sur (cx,cy,cz), rayon r, longueur len. */
    public MeshBuilder cylX(double cx, double cy, double cz, double r, double len, int seg, float[] lat, float[] cap) {
        return cylinder(p(cx - len / 2, cy, cz), p(cx + len / 2, cy, cz), r, seg, lat, cap);
    }
    public MeshBuilder cylY(double cx, double cy, double cz, double r, double len, int seg, float[] lat, float[] cap) {
        return cylinder(p(cx, cy - len / 2, cz), p(cx, cy + len / 2, cz), r, seg, lat, cap);
    }
    public MeshBuilder cylZ(double cx, double cy, double cz, double r, double len, int seg, float[] lat, float[] cap) {
        return cylinder(p(cx, cy, cz - len / 2), p(cx, cy, cz + len / 2), r, seg, lat, cap);
    }

    /** Tige cylindrique a 6 segments entre (x0,y0,z0) et (x1,y1,z1), meme
     * texture sur le cote et les bouts. */
    public MeshBuilder rod(double x0, double y0, double z0, double x1, double y1, double z1,
                           double r, float[] cap) {
        return cylinder(p(x0, y0, z0), p(x1, y1, z1), r, 6, cap, cap);
    }

    // EAR-CLIPPING 2D (poly -> triangles) + extrusion 3D le long de X.
    // ------------------------------------------------------------------------

    /**
     * Extrude un polygone {@code zy} (coords {z,y}, fermeture implicite) sur l'axe X de
     * {@code x0} a {@code x1} : caps triangules (ear clipping 2D) + side panels (quads,
     * 1 texture, omis si {@code sideTex} est null). Le polygone peut etre CW ou CCW.
     */
    public MeshBuilder extrudeX(List<double[]> zy, double x0, double x1, float[] capTex, float[] sideTex) {
        double zmin = Double.MAX_VALUE, zmax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (double[] q : zy) {
            zmin = Math.min(zmin, q[0]);
            zmax = Math.max(zmax, q[0]);
            ymin = Math.min(ymin, q[1]);
            ymax = Math.max(ymax, q[1]);
        }
        int[] tris = earClip(zy);
        for (double x : new double[]{x0, x1}) {
            float hx = x == x1 ? 1 : -1;
            // cap : u suit z (inverse sur la face x1), v = 0 en haut du profil.
            boolean flipU = (x == x1);
            for (int i = 0; i < tris.length; i += 3) {
                double[] a = zy.get(tris[i]), b = zy.get(tris[i + 1]), c = zy.get(tris[i + 2]);
                tri(p(x, a[1], a[0]), p(x, b[1], b[0]), p(x, c[1], c[0]),
                        uv(capTex, fu(a[0], zmin, zmax, flipU), (ymax - a[1]) / (ymax - ymin)),
                        uv(capTex, fu(b[0], zmin, zmax, flipU), (ymax - b[1]) / (ymax - ymin)),
                        uv(capTex, fu(c[0], zmin, zmax, flipU), (ymax - c[1]) / (ymax - ymin)),
                        hx, 0, 0);
            }
        }
        // sides : panel texturé par arête (orienté vers l'extérieur via aire signée)
        if (sideTex != null) {
            double pcz = 0, py = 0;
            for (double[] p : zy) {
                pcz += p[0];
                py += p[1];
            }
            pcz /= zy.size();
            py /= zy.size();
            boolean ccw = signedArea(zy) > 0;
            for (int i = 0; i < zy.size(); i++) {
                double[] a = zy.get(i), b = zy.get((i + 1) % zy.size());
                double ez = b[0] - a[0], ey = b[1] - a[1];
                double nz = ccw ? ey : -ey, ny = ccw ? -ez : ez;
                quad(p(x0, a[1], a[0]), p(x0, b[1], b[0]), p(x1, b[1], b[0]), p(x1, a[1], a[0]),
                        uv(sideTex, 0, 1), uv(sideTex, 1, 1), uv(sideTex, 1, 0), uv(sideTex, 0, 0),
                        0, (float) ny, (float) nz);
            }
        }
        return this;
    }

    /** Position de z ramenee dans [0,1] entre zmin et zmax ; {@code flip} inverse le sens. */
    private static double fu(double z, double zmin, double zmax, boolean flip) {
        double u = (z - zmin) / (zmax - zmin);
        return flip ? 1 - u : u;
    }

    static double signedArea(List<double[]> pts) {
        double s = 0;
        for (int i = 0; i < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
            s += a[0] * b[1] - b[0] * a[1];
        }
        return s / 2;
    }

    /** Ear-clipping 2D -> indices triangles (polygone simple, CW ou CCW). */
    static int[] earClip(List<double[]> pts) {
        int n = pts.size();
        List<Integer> v = new ArrayList<>();
        for (int i = 0; i < n; i++) v.add(i);
        if (signedArea(pts) < 0) Collections.reverse(v); // force CCW
        List<Integer> tris = new ArrayList<>();
        int guard = 0;
        while (v.size() > 3 && guard++ < 10000) {
            boolean clipped = false;
            for (int i = 0; i < v.size(); i++) {
                int ia = v.get((i + v.size() - 1) % v.size()), ib = v.get(i), ic = v.get((i + 1) % v.size());
                double[] a = pts.get(ia), b = pts.get(ib), c = pts.get(ic);
                double cross = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
                if (cross <= 1e-12) continue; // reflex
                boolean inside = false;
                for (int ip : v)
                    if (ip != ia && ip != ib && ip != ic && inTri(pts.get(ip), a, b, c)) {
                        inside = true;
                        break;
                    }
                if (inside) continue;
                tris.add(ia);
                tris.add(ib);
                tris.add(ic);
                v.remove(i);
                clipped = true;
                break;
            }
            if (!clipped) break;
        }
        if (v.size() == 3) {
            tris.add(v.get(0));
            tris.add(v.get(1));
            tris.add(v.get(2));
        }
        return tris.stream().mapToInt(Integer::intValue).toArray();
    }

    private static boolean inTri(double[] p, double[] a, double[] b, double[] c) {
        double d1 = (p[0] - b[0]) * (a[1] - b[1]) - (a[0] - b[0]) * (p[1] - b[1]);
        double d2 = (p[0] - c[0]) * (b[1] - c[1]) - (b[0] - c[0]) * (p[1] - c[1]);
        double d3 = (p[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (p[1] - a[1]);
        boolean neg = (d1 < 0) || (d2 < 0) || (d3 < 0), pos = (d1 > 0) || (d2 > 0) || (d3 > 0);
        return !(neg && pos);
    }

    /** Polygone 3D planaire quelconque. Projette sur le plan dominant, triangule par
     * ear-clipping 2D, avec les UV par sommet du polygone. {@code pts}/{@code
     * uvs} = sommets du polygone + UV ; {@code hx,hy,hz} = direction désirée
     * vers l'exterieur. */
    public MeshBuilder polygon(List<float[]> pts, List<float[]> uvs, float hx, float hy, float hz) {
        int drop = (Math.abs(hx) > Math.abs(hy)) ? (Math.abs(hx) > Math.abs(hz) ? 0 : 2)
                : (Math.abs(hy) > Math.abs(hz) ? 1 : 2);
        List<double[]> p2 = new ArrayList<>();
        for (float[] q : pts) {
            p2.add(switch (drop) {
                case 0 -> new double[]{q[2], q[1]};   // X ignore -> (z, y)
                case 1 -> new double[]{q[0], q[2]};   // Y ignore -> (x, z)
                default -> new double[]{q[0], q[1]};  // Z ignore -> (x, y)
            });
        }
        int[] tris = earClip(p2);
        for (int i = 0; i < tris.length; i += 3)
            tri(pts.get(tris[i]), pts.get(tris[i + 1]), pts.get(tris[i + 2]),
                    uvs.get(tris[i]), uvs.get(tris[i + 1]), uvs.get(tris[i + 2]),
                    hx, hy, hz);
        return this;
    }
}
