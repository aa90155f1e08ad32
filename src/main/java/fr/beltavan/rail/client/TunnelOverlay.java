package fr.beltavan.rail.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.core.TunnelBore;
import fr.beltavan.rail.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side tunnel meshes for segments filled with tunnel lining: the
 * lining ring, walkways with cable trays, light panels along the crown
 * and a portal at each covered end. Meshes are built per segment into
 * vertex buffers, a limited number per frame, and dropped out of range.
 */
public final class TunnelOverlay {
    private TunnelOverlay() {}

    /** Meshes are dropped beyond this distance. */
    private static final double DROP_RANGE = 224.0;
    /** Meshes are built and drawn within this distance. */
    private static final double DRAW_RANGE = 160.0;
    /** Sampling step along the segment (blocks). */
    private static final double STEP = 0.5;
    private static final int BUILDS_PER_FRAME = 1;
    /** Rebuild a nearby mesh this often (ticks) to refresh its lighting. */
    private static final int RELIGHT_TICKS = 100;
    /** Distance within which meshes get rebuilt for lighting. */
    private static final double RELIGHT_RANGE = 64.0;
    /** Walkway inner edge, lateral distance from the track. */
    private static final double WALK_EDGE = 1.78;
    private static final double WALK_H = 0.38;
    /** Height of the walkway foot relative to the rail. */
    private static final double FOOT = -1.0;

    private static final boolean DEBUG = Boolean.getBoolean("paxrail.debugTunnel");

    private record Mesh(VertexBuffer vbo, Vec3 origin, long built, AABB box) {}

    private static final Map<Integer, Mesh> MESHES = new HashMap<>();

    /** Free a segment's mesh on the render thread. */
    public static void drop(int id) {
        Mesh m = MESHES.remove(id);
        if (m != null) RenderSystem.recordRenderCall(m.vbo::close);
    }

    /** Drop every mesh; they are rebuilt lazily when rendered. */
    public static void dropAll() {
        List<Mesh> all = new ArrayList<>(MESHES.values());
        MESHES.clear();
        RenderSystem.recordRenderCall(() -> all.forEach(m -> m.vbo.close()));
    }

    public static boolean isTunnel(TrackSegment s) {
        return "paxrail:tunnel_lining".equals(s.fill);
    }

    private static Vec3 flatN(Vec3 t) {
        double l = Math.hypot(t.x, t.z);
        return l < 1e-9 ? new Vec3(1, 0, 0) : new Vec3(-t.z / l, 0, t.x / l);
    }

    /**
     * A roughly parallel tunnel segment running 3-6 m to the side at the
     * midpoint -> {twinId, signedLateral}, so both bores form one shell.
     * Null for lone tunnels.
     */
    private static double[] twin(TrackSegment s) {
        Vec3 m = s.posAt(s.length() / 2);
        Vec3 t = s.tangentAt(s.length() / 2);
        Vec3 n = flatN(t);
        double tl = Math.hypot(t.x, t.z);
        for (TrackSegment o : ClientTrackNet.NET.segments.values()) {
            if (o.id == s.id || !isTunnel(o)) continue;
            double[] nr = o.nearest(m);
            Vec3 q = o.posAt(nr[0]);
            Vec3 to = o.tangentAt(nr[0]);
            double dx = q.x - m.x, dz = q.z - m.z;
            double lat = dx * n.x + dz * n.z;           // signed lateral
            double along = (dx * t.x + dz * t.z) / tl;  // along-track
            if (Math.abs(lat) < 3 || Math.abs(lat) > 6
                    || Math.abs(along) > 1.5 || Math.abs(q.y - m.y) > 1.2) continue;
            double dot = Math.abs(to.x * t.x + to.z * t.z)
                    / (Math.hypot(to.x, to.z) * tl);    // roughly parallel
            if (dot < 0.95) continue;
            return new double[] {o.id, lat};
        }
        return null;
    }

    private static float[] atlas(ResourceLocation id) {
        TextureAtlasSprite s = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id);
        return new float[] {s.getU0(), s.getV0(), s.getU1(), s.getV1()};
    }

    /**
     * Quad emitter: a vertex at tile fractions (u, v) samples texture
     * tx[0] + u*(tx[2] - tx[0]) (and likewise for v). Per-face directional
     * shading gives the dome its shape without a normal map. The bounds
     * accumulate the world positions actually written.
     */
    private static final class Out {
        final BufferBuilder b;
        final Vec3 o;
        double[] bx = {1e30, 1e30, 1e30, -1e30, -1e30, -1e30};
        int count;
        Out(BufferBuilder b, Vec3 o) { this.b = b; this.o = o; }

        void v(Vec3 p, float[] tx, double u, double v, int light, Vec3 nrm, int c) {
            bx[0] = Math.min(bx[0], p.x); bx[1] = Math.min(bx[1], p.y);
            bx[2] = Math.min(bx[2], p.z); bx[3] = Math.max(bx[3], p.x);
            bx[4] = Math.max(bx[4], p.y); bx[5] = Math.max(bx[5], p.z);
            b.addVertex((float) (p.x - o.x), (float) (p.y - o.y), (float) (p.z - o.z))
                    .setColor(c, c, c, 255)
                    .setUv((float) (tx[0] + u * (tx[2] - tx[0])),
                            (float) (tx[1] + v * (tx[3] - tx[1])))
                    .setLight(light).setNormal((float) nrm.x, (float) nrm.y, (float) nrm.z);
        }

        /**
         * Tiled quad: UVs per corner in tile units. The face is cut into
         * sub-quads at each whole tile boundary; each piece is
         * re-normalised via floor(min) so its UVs stay within one tile.
         * Winding is flipped so the face points toward {@code toward}.
         */
        void quad(Vec3[] q, double[][] uv, float[] tx, int[] light, Vec3 toward, int shade) {
            Vec3 f = q[1].subtract(q[0]).cross(q[3].subtract(q[0]));
            if (f.lengthSqr() < 1e-12) f = q[2].subtract(q[1]).cross(q[0].subtract(q[1]));
            Vec3 nrm = f.lengthSqr() < 1e-12 ? new Vec3(0, 1, 0) : f.normalize();
            boolean flip = nrm.dot(toward) < 0;
            if (flip) nrm = nrm.reverse();
            float sh = (float) (nrm.y * nrm.y * (nrm.y > 0 ? 1.0 : 0.5)
                    + nrm.z * nrm.z * 0.8 + nrm.x * nrm.x * 0.6);
            int c = Math.min(255, Math.round(shade * sh));
            double ua = uv[0][0], ub = uv[2][0], va = uv[0][1], vb = uv[2][1];
            double[] us = cuts(ua, ub), vs = cuts(va, vb);
            for (int i = 0; i + 1 < us.length; i++) {
                for (int j = 0; j + 1 < vs.length; j++) {
                    double s0 = us[i], s1 = us[i + 1], t0 = vs[j], t1 = vs[j + 1];
                    double uA = ua + (ub - ua) * s0, uB = ua + (ub - ua) * s1;
                    double vA = va + (vb - va) * t0, vB = va + (vb - va) * t1;
                    double bu = Math.floor(Math.min(uA, uB) + 1e-7);
                    double bv = Math.floor(Math.min(vA, vB) + 1e-7);
                    Vec3[] p = {bil(q, s0, t0), bil(q, s0, t1), bil(q, s1, t1), bil(q, s1, t0)};
                    double[][] w = {{uA - bu, vA - bv}, {uA - bu, vB - bv},
                            {uB - bu, vB - bv}, {uB - bu, vA - bv}};
                    int[] ord = flip ? new int[] {0, 3, 2, 1} : new int[] {0, 1, 2, 3};
                    for (int k : ord) v(p[k], tx, w[k][0], w[k][1], light[k], nrm, c);
                    count++;
                }
            }
        }

        /**
         * Single quad with the given UVs, no subdivision. The winding is
         * flipped so the face points toward {@code toward}.
         */
        void raw(Vec3[] q, double[][] uv, float[] tx, int[] light, Vec3 toward, int shade) {
            Vec3 f = q[1].subtract(q[0]).cross(q[2].subtract(q[0]));
            Vec3 nrm = f.lengthSqr() < 1e-12 ? toward.normalize() : f.normalize();
            boolean flip = nrm.dot(toward) < 0;
            if (flip) nrm = nrm.reverse();
            float sh = (float) (nrm.y * nrm.y * (nrm.y > 0 ? 1.0 : 0.5)
                    + nrm.z * nrm.z * 0.8 + nrm.x * nrm.x * 0.6);
            int c = Math.min(255, Math.round(shade * sh));
            int[] ord = flip ? new int[] {0, 3, 2, 1} : new int[] {0, 1, 2, 3};
            for (int k : ord) v(q[k], tx, uv[k][0], uv[k][1], light[k], nrm, c);
            count++;
        }

        /** Fractions of the span at each whole texture boundary inside it,
         *  plus the two endpoints. */
        private static double[] cuts(double a, double b) {
            List<Double> out = new ArrayList<>();
            out.add(0.0);
            double lo = Math.min(a, b), hi = Math.max(a, b);
            if (hi - lo > 1e-9) {
                for (double k = Math.floor(lo) + 1; k < hi - 1e-6; k++)
                    out.add((k - a) / (b - a));
            }
            out.add(1.0);
            Collections.sort(out);
            return out.stream().mapToDouble(Double::doubleValue).toArray();
        }

        private static Vec3 bil(Vec3[] q, double s, double t) {
            return q[0].scale((1 - s) * (1 - t)).add(q[1].scale((1 - s) * t))
                    .add(q[2].scale(s * t)).add(q[3].scale(s * (1 - t)));
        }
    }

    /**
     * Bore cross-section as (lat, h) points: from one walkway foot up to
     * the spring line (h = 1.1), over the arc around the crown, and down
     * to the other foot. The running length along this list gives the u
     * coordinate of the lining texture.
     */
    private static double[][] section(TunnelBore.Profile pr) {
        double r = pr.wall(), c = pr.center(), off = pr.latOff();
        double spring = 1.1, a0 = Math.asin(Math.max(-1, Math.min(1,
                (spring - c) / r)));
        double half = Math.sqrt(Math.max(0, r * r - (spring - c) * (spring - c)));
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[] {off + half, -1.0});     // walkway-foot anchor
        int n = 28;
        for (int k = 0; k <= n; k++) {                // arc around the crown
            double a = a0 + (Math.PI - 2 * a0) * k / n;
            pts.add(new double[] {off + r * Math.cos(a), c + r * Math.sin(a)});
        }
        pts.add(new double[] {off - half, -1.0});
        java.util.Collections.reverse(pts);
        return pts.toArray(new double[0][]);
    }

    private static Vec3 at(Vec3 c, Vec3 n, double lat, double h) {
        return new Vec3(c.x + n.x * lat, c.y + h, c.z + n.z * lat);
    }

    private static int light(ClientLevel level, Vec3 p, BlockPos.MutableBlockPos mp) {
        return LevelRenderer.getLightColor(level, mp.set(
                Math.floor(p.x), Math.floor(p.y), Math.floor(p.z)));
    }

    /** The terrain is still over the bore: the block just above the
     *  clearance is not air, and the block on the bore axis is not a
     *  solid-rendering block. */
    private static boolean covered(ClientLevel level, Vec3 c, Vec3 n, TunnelBore.Profile pr,
            BlockPos.MutableBlockPos mp) {
        Vec3 k = at(c, n, pr.latOff(), pr.center() + pr.clear() + 0.5);
        if (level.getBlockState(mp.set(Math.floor(k.x), Math.floor(k.y), Math.floor(k.z)))
                .isAir()) return false;
        Vec3 in = at(c, n, pr.latOff(), pr.center());
        return !level.getBlockState(mp.set(Math.floor(in.x), Math.floor(in.y), Math.floor(in.z)))
                .isSolidRender(level, mp);
    }

    private static Mesh build(ClientLevel level, TrackSegment s, TunnelBore.Profile pr, long now) {
        float[] tLining = atlas(PaxRail.id("block/tunnel_lining"));
        float[] tLight = atlas(PaxRail.id("block/tunnel_light"));
        float[] tPortal = atlas(PaxRail.id("block/tunnel_portal"));
        float[] tWalk = atlas(ResourceLocation.withDefaultNamespace("block/smooth_stone"));
        float[] tTray = atlas(ResourceLocation.withDefaultNamespace("block/iron_block"));
        double[][] sec = section(pr);
        double[] cum = new double[sec.length]; // running section length (1 tile / 1.6 blocks)
        for (int k = 1; k < sec.length; k++)
            cum[k] = cum[k - 1] + Math.hypot(sec[k][0] - sec[k - 1][0], sec[k][1] - sec[k - 1][1]);

        double len = s.length();
        int n = Math.max(1, (int) Math.ceil(len / STEP));
        Vec3 origin = new Vec3(Math.floor(s.p0.x), Math.floor(s.p0.y), Math.floor(s.p0.z));
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        Vec3[] cs = new Vec3[n + 1], ns = new Vec3[n + 1];
        double[] wv = new double[n + 1];
        boolean[] cov = new boolean[n + 1];
        for (int i = 0; i <= n; i++) {
            double at = len * i / n;
            cs[i] = s.posAt(at);
            ns[i] = flatN(s.tangentAt(at));
            Vec3 t = s.tangentAt(at);
            double tl = Math.hypot(t.x, t.z);
            wv[i] = (cs[i].x * t.x + cs[i].z * t.z) / Math.max(1e-9, tl);
            cov[i] = covered(level, cs[i], ns[i], pr, mp);
        }
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            for (boolean b : cov) sb.append(b ? '#' : '.');
            System.out.println("[tunnelOverlay] seg " + s.id + " off=" + pr.latOff()
                + " n0=" + neighbourTunnel(s, s.p0) + " n3=" + neighbourTunnel(s, s.p3)
                + " p0=" + s.p0 + " p3=" + s.p3 + " cov=" + sb);
        }

        int quads = 2 * n * (sec.length + 12) + 64;
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        double[] box;
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(
                quads * 4 * DefaultVertexFormat.BLOCK.getVertexSize())) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            Out out = new Out(b, origin);

            final double ring = 1.5; // texture period along the drive (blocks)
            for (int i = 0; i < n; i++) {
                if (!cov[i] || !cov[i + 1]) continue;
                Vec3 c0 = cs[i], c1 = cs[i + 1], n0 = ns[i], n1 = ns[i + 1];
                double v0 = wv[i] / ring, v1 = v0 + len / n / ring;
                Vec3 axis0 = at(c0, n0, pr.latOff(), pr.center());
                Vec3 axis1 = at(c1, n1, pr.latOff(), pr.center());
                // Lining ring between the two sections; light is sampled
                // at a point pulled toward the bore axis.
                for (int k = 0; k + 1 < sec.length; k++) {
                    double[] a = sec[k]; double[] c = sec[k + 1];
                    Vec3[] q = {at(c0, n0, a[0], a[1]), at(c1, n1, a[0], a[1]),
                            at(c1, n1, c[0], c[1]), at(c0, n0, c[0], c[1])};
                    double u0 = cum[k] / 1.6, u1 = cum[k + 1] / 1.6;
                    double[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
                    Vec3 mid = q[0].add(q[2]).scale(0.5);
                    Vec3 in = at(c0, n0, (a[0] + c[0]) / 2 * 0.85 + pr.latOff() * 0.15,
                            Math.max(0.6, (a[1] + c[1]) / 2 * 0.85 + pr.center() * 0.15));
                    int l = light(level, in, mp);
                    out.quad(q, uv, tLining, new int[] {l, l, l, l},
                            axis0.add(axis1).scale(0.5).subtract(mid), 255);
                }
                // Walkway strips on each side, from WALK_EDGE out to where
                // the wall meets the spring line.
                double r0 = pr.wall(), dc = 1.1 - pr.center();
                double half = Math.sqrt(Math.max(0, r0 * r0 - dc * dc));
                for (int side : new int[] {1, -1}) {
                    double wall = pr.latOff() + side * half;
                    // With an offset bore, the walkway on the offset side
                    // is measured from the twin track.
                    double track = pr.latOff() != 0
                        && side * Math.signum(pr.latOff()) > 0 ? 2 * pr.latOff() : 0.0;
                    double edge = track + side * WALK_EDGE;
                    if (side * (wall - edge) < 0.12) continue;
                    double lt = WALK_H, fo = FOOT;
                    Vec3 lp = at(c0, n0, (wall + edge) / 2, lt + 0.3);
                    int l = light(level, lp, mp);
                    int[] L = {l, l, l, l};
                    Vec3[] top = {at(c0, n0, edge, lt), at(c1, n1, edge, lt),
                            at(c1, n1, wall, lt), at(c0, n0, wall, lt)};
                    double w = Math.abs(wall - edge);
                    out.quad(top, new double[][] {{0, v0}, {0, v1}, {w, v1}, {w, v0}},
                        tWalk, L, new Vec3(0, 1, 0), 235);
                    // Walkway face: from the foot up to the walkway top.
                    Vec3[] face = {at(c0, n0, edge, fo), at(c1, n1, edge, fo),
                            at(c1, n1, edge, lt), at(c0, n0, edge, lt)};
                    Vec3 tow = at(c0, n0, pr.latOff(), 0.0).subtract(at(c0, n0, edge, 0.0));
                    out.quad(face, new double[][] {{0, 0}, {0.5, 0}, {0.5, 0.5}, {0, 0.5}},
                        tWalk, L, tow, 200);
                    // Cable tray just off the wall above the walkway.
                    double tray = wall - side * 0.06, hy = 1.35;
                    Vec3[] tq = {at(c0, n0, tray, hy), at(c1, n1, tray, hy),
                            at(c1, n1, tray, hy + 0.22), at(c0, n0, tray, hy + 0.22)};
                    out.quad(tq, new double[][] {{0, 0}, {0.5, 0}, {0.5, 0.25}, {0, 0.25}},
                        tTray, L, tow, 150);
                }
            }

            // Light panels every 12 blocks along the drive, on both sides
            // of the arc between 32 and 41 degrees, at full brightness.
            for (int i = 0; i < n; i++) {
                if (!cov[i] || !cov[i + 1]) continue;
                double a = wv[i], c = wv[i + 1];
                double mark = Math.ceil(Math.min(a, c) / 12.0) * 12.0;
                if (mark < Math.min(a, c) || mark >= Math.max(a, c)) continue;
                double f = (mark - a) / (c - a);
                Vec3 cc = cs[i].lerp(cs[i + 1], f);
                Vec3 nn = ns[i];
                Vec3 t = cs[i + 1].subtract(cs[i]);
                t = new Vec3(t.x, 0, t.z).normalize();
                double r = pr.wall() - 0.04;
                double ang = Math.toRadians(32);
                for (int side : new int[] {1, -1}) {
                    double la0 = pr.latOff() + side * r * Math.cos(ang),
                        h0 = pr.center() + r * Math.sin(ang);
                    double la1 = pr.latOff() + side * r * Math.cos(ang + Math.toRadians(9)),
                        h1 = pr.center() + r * Math.sin(ang + Math.toRadians(9));
                    Vec3 p0 = at(cc, nn, la0, h0), p1 = at(cc, nn, la1, h1);
                    Vec3 d = t.scale(0.9);
                    Vec3[] q = {p0.subtract(d), p0.add(d), p1.add(d), p1.subtract(d)};
                    out.quad(q, new double[][] {{0, 0}, {1, 0}, {1, 1}, {0, 1}}, tLight,
                        new int[] {0xF000F0, 0xF000F0, 0xF000F0, 0xF000F0},
                        at(cc, nn, pr.latOff(), pr.center()).subtract(p0), 255);
                }
            }

            // Portals where coverage starts or ends, unless another tunnel
            // segment continues the bore at the segment end.
            for (int i = 0; i <= n; i++) {
                boolean start = cov[i] && (i == 0 ? !neighbourTunnel(s, s.p0) : !cov[i - 1]);
                boolean end = cov[i] && (i == n ? !neighbourTunnel(s, s.p3) : !cov[i + 1]);
                if (!start && !end) continue;
                Vec3 t = s.tangentAt(len * i / n);
                t = new Vec3(t.x, 0, t.z).normalize();
                Vec3 face = start ? t.reverse() : t;
                portal(out, level, mp, pr, sec, cum, cs[i], ns[i], face, tLining, tPortal);
            }

            MeshData md = b.build();
            if (md != null) {
                vbo.bind();
                vbo.upload(md);
                VertexBuffer.unbind();
            }
            box = out.count == 0
                    ? new double[] {1, 0, 0, 0, 0, 0} : out.bx;
        }
        // An empty mesh gets an empty box.
        AABB bb = box[0] > box[3] ? new AABB(0, 0, 0, 0, 0, 0)
            : new AABB(box[0], box[1], box[2], box[3], box[4], box[5]).inflate(0.5);
        return new Mesh(vbo, origin, now, bb);
    }

    /**
     * Portal at a covered end. Scans for lining blocks along the facade;
     * if found, the lining is extended out to the facade and a flat
     * portal face with a top cap and side slabs is drawn there. Without
     * lining, an outward lip ring is drawn at the end point instead.
     */
    private static void portal(Out out, ClientLevel level, BlockPos.MutableBlockPos mp,
            TunnelBore.Profile pr, double[][] sec, double[] cum, Vec3 c, Vec3 n, Vec3 face,
            float[] tLining, float[] tPortal) {
        double R = TunnelBore.facadeHalf(pr);
        final double CAP = 0.35;   // portal face offset past the found lining
        final double SETIN = 0.72; // frame margin beyond the facade half-width
        final double BACK = 1.2;   // depth of the top cap and side slabs
        double off = pr.latOff();

        // Lining scan on both sides of the facade, keep the outermost hit.
        Block liningBlock = ModBlocks.TUNNEL_LINING.get();
        double front = Double.NaN;
        for (int sd : new int[] {1, -1}) {
            for (double d = 2.5; d >= -2.5; d -= 0.1) {
                Vec3 p = at(c.add(face.scale(d)), n, off + sd * (R - 0.6),
                        pr.center() + 0.5);
                if (level.getBlockState(mp.set(Math.floor(p.x), Math.floor(p.y), Math.floor(p.z)))
                        .getBlock() != liningBlock) continue;
                if (Double.isNaN(front) || d > front) front = d;
                break;
            }
        }
        boolean wall = !Double.isNaN(front);
        Vec3 pc = c.add(face.scale(wall ? front + CAP : 0.02));
        // Light sampled just outside the mouth.
        int l = light(level, c.add(face.scale(1.5)).add(0, pr.center(), 0), mp);
        int[] L = {l, l, l, l};

        if (wall) {
            // Lining tube from the end point out to the portal face.
            for (int k = 0; k + 1 < sec.length; k++) {
                double[] a = sec[k], e = sec[k + 1];
                Vec3[] q = {at(c, n, a[0], a[1]), at(pc, n, a[0], a[1]),
                        at(pc, n, e[0], e[1]), at(c, n, e[0], e[1])};
                double u0 = cum[k] / 1.6, u1 = cum[k + 1] / 1.6;
                Vec3 axis = at(c, n, off, pr.center());
                double dep = Math.abs(pc.subtract(c).dot(face)) / 1.5;
                out.quad(q, new double[][] {{u0, 0}, {u0, dep}, {u1, dep}, {u1, 0}},
                    tLining, L, axis.subtract(q[0].add(q[2]).scale(0.5)), 255);
            }
        }

        if (!wall) {
            // No lining found: outward lip ring around the section.
            for (int k = 0; k + 1 < sec.length; k++) {
                double[] a = sec[k], e = sec[k + 1];
                double[] ao = grow(a, pr, 0.7), eo = grow(e, pr, 0.7);
                Vec3[] q = {at(pc, n, a[0], a[1]), at(pc, n, ao[0], ao[1]),
                        at(pc, n, eo[0], eo[1]), at(pc, n, e[0], e[1])};
                double u0 = cum[k] / 1.6, u1 = cum[k + 1] / 1.6;
                out.quad(q, new double[][] {{u0, 0}, {u0, 0.45}, {u1, 0.45}, {u1, 0}},
                    tLining, L, face, 225);
            }
            return;
        }

        // Portal face: the section projected out to a rectangular frame,
        // fanned into planar quads.
        double W = R + SETIN;
        double bot = FOOT, top = Math.floor(c.y + pr.center() + R) + 1.0 - c.y + 0.02;
        Function<double[], double[]> proj = pt -> {
            double dx = pt[0] - off, dy = pt[1] - pr.center();
            if (pt[1] <= 1.100001)
                return new double[] {off + Math.signum(dx) * W, pt[1]}; // straight out from the jambs
            double t = Double.MAX_VALUE;
            if (Math.abs(dx) > 1e-9) t = Math.min(t, W / Math.abs(dx));
            if (dy > 1e-9) t = Math.min(t, (top - pr.center()) / dy);
            return new double[] {off + dx * t, pr.center() + dy * t};
        };
        java.util.function.Function<double[], double[]> uv = pt -> new double[] {
                (pt[0] - (off - W)) / (2 * W), (top - pt[1]) / (top - bot)};
        for (int k = 0; k + 1 < sec.length; k++) {
            double[] a = sec[k], e = sec[k + 1];
            double[] ao = proj.apply(a), eo = proj.apply(e);
            // When one end projects to a frame side and the other to the
            // top, the band includes the top corner.
            boolean aSide = Math.abs(Math.abs(ao[0] - off) - W) < 1e-6 && ao[1] < top - 1e-6;
            boolean eSide = Math.abs(Math.abs(eo[0] - off) - W) < 1e-6 && eo[1] < top - 1e-6;
            double[][] ring;
            if (aSide != eSide) {
                double[] corner = {off + Math.signum((aSide ? ao : eo)[0] - off) * W, top};
                ring = new double[][] {a, ao, corner, eo, e};
            } else ring = new double[][] {a, ao, eo, e};
            for (int j = 1; j + 1 < ring.length; j++) {
                double[][] tri = {ring[0], ring[j], ring[j + 1], ring[j + 1]};
                Vec3[] q = new Vec3[4];
                double[][] w = new double[4][];
                for (int m = 0; m < 4; m++) {
                    q[m] = at(pc, n, tri[m][0], tri[m][1]);
                    w[m] = uv.apply(tri[m]);
                }
                out.raw(q, w, tPortal, L, face, 240);
            }
        }
        // Top cap reaching BACK behind the lining front.
        Vec3 back = c.add(face.scale(front - BACK));
        Vec3[] cap = {at(pc, n, off - W, top), at(back, n, off - W, top),
                at(back, n, off + W, top), at(pc, n, off + W, top)};
        out.raw(cap, new double[][] {{0, 0}, {0, 0.06}, {1, 0.06}, {1, 0}},
            tPortal, L, new Vec3(0, 1, 0), 255);
        for (int sd : new int[] {1, -1}) {       // side slabs (both facing outward)
            double x = off + sd * W;
            Vec3[] q = {at(pc, n, x, bot), at(back, n, x, bot),
                    at(back, n, x, top), at(pc, n, x, top)};
            out.raw(q, new double[][] {{0, 1}, {0.06, 1}, {0.06, 0}, {0, 0}},
                tPortal, L, n.scale(sd), 215);
        }
    }

    /** Push a section point outward (radially on the arc, sideways
     *  below the spring line) by g metres. */
    private static double[] grow(double[] p, TunnelBore.Profile pr, double g) {
        if (p[1] <= 1.100001)
            return new double[] {p[0] + Math.signum(p[0] - pr.latOff()) * g, p[1]};
        double dx = p[0] - pr.latOff(), dy = p[1] - pr.center();
        double d = Math.hypot(dx, dy);
        return new double[] {pr.latOff() + dx * (d + g) / d, pr.center() + dy * (d + g) / d};
    }

    private static boolean neighbourTunnel(TrackSegment s, Vec3 end) {
        for (TrackSegment o : ClientTrackNet.NET.segments.values()) {
            if (o.id == s.id || !isTunnel(o)) continue;
            if (o.p0.distanceToSqr(end) < 0.25 || o.p3.distanceToSqr(end) < 0.25) return true;
        }
        return false;
    }

    /** Build, refresh and draw the tunnel meshes after cutout blocks. */
    public static void render(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Vec3 cam = e.getCamera().getPosition();
        Frustum frustum = e.getFrustum();
        long now = level.getGameTime();

        // Select meshes in range; at most BUILDS_PER_FRAME builds per frame.
        Set<Integer> alive = new HashSet<>();
        List<Mesh> visible = new ArrayList<>();
        int budget = BUILDS_PER_FRAME;
        for (TrackSegment s : ClientTrackNet.NET.segments.values()) {
            if (!isTunnel(s)) continue;
            AABB bb = s.bounds().inflate(7, 7, 7);
            double d = Math.sqrt(bb.distanceToSqr(cam));
            Mesh m = MESHES.get(s.id);
            if (d > DROP_RANGE) continue;
            alive.add(s.id);
            if (d > DRAW_RANGE) continue;
            if (frustum != null && !frustum.isVisible(bb)) continue;
            if (!level.isLoaded(BlockPos.containing(s.posAt(s.length() / 2)))) continue;
            boolean stale = m == null || (d < RELIGHT_RANGE && now - m.built > RELIGHT_TICKS);
            if (stale && budget > 0) {
                budget--;
                double[] tw = twin(s);
                TunnelBore.Profile pr = tw == null ? TunnelBore.SINGLE
                    : TunnelBore.pair(tw[1] / 2);
                // Twins merge into one shell: the lower id builds the
                // pair, the other gets an empty mesh.
                Mesh nm = tw != null && tw[0] < s.id ? null : build(level, s, pr, now);
                if (nm == null) nm = new Mesh(new VertexBuffer(VertexBuffer.Usage.STATIC),
                        Vec3.ZERO, now, new AABB(0, 0, 0, 0, 0, 0));
                if (m != null) m.vbo.close();
                MESHES.put(s.id, nm);
                m = nm;
            }
            if (m != null && m.box.getSize() > 0) visible.add(m);
        }
        Iterator<Map.Entry<Integer, Mesh>> it = MESHES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Mesh> en = it.next();
            if (!alive.contains(en.getKey())) {
                en.getValue().vbo.close();
                it.remove();
            }
        }
        if (visible.isEmpty()) return;

        RenderType rt = RenderType.cutoutMipped();
        rt.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            rt.clearRenderState();
            return;
        }
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, e.getModelViewMatrix(),
                e.getProjectionMatrix(), mc.getWindow());
        shader.apply();
        Uniform offset = shader.CHUNK_OFFSET;
        for (Mesh m : visible) {
            if (offset != null) {
                offset.set((float) (m.origin.x - cam.x), (float) (m.origin.y - cam.y),
                        (float) (m.origin.z - cam.z));
                offset.upload();
            }
            if (m.vbo.getFormat() == null) continue;
            m.vbo.bind();
            m.vbo.draw();
        }
        if (offset != null) offset.set(0f, 0f, 0f);
        shader.clear();
        VertexBuffer.unbind();
        rt.clearRenderState();
    }
}
