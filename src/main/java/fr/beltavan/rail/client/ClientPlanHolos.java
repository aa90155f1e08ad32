/*
 * Keeps the latest route-plan hologram for each owner, as sent by the server, along with the
 * server's price and radius settings, and draws these holograms in the world. onHologram turns the
 * packed coordinates into points and a horizontal length, or removes the owner's entry when fewer
 * than two points arrive. render reads the shared HOLOS map in three passes (translucent quads,
 * then lines, then text labels), and flushes each pass before starting the next. pricePerMeter and
 * minRadius turn the received settings into a quote for each kind, where kind -1 means rail and
 * any other value indexes RoadType.
 */
package fr.beltavan.rail.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.network.PlanHologramPayload;
import fr.beltavan.rail.network.PlanPricesPayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Hologrammes des devis de tracé reçus du serveur, dessinés dans le monde
 * (rubans colorés, bords, drapeau de départ et mât d'arrivée).
 */
public final class ClientPlanHolos {

    /**
     * marks holds one byte per segment that selects its color; length is the horizontal sum of the
     * segment lengths.
     */
    record Holo(java.util.UUID owner, String name, int kind, boolean ok,
                Vec3[] pts, byte[] marks, double length) {}

    /**
     * Keyed by owner, so a new plan from the same owner replaces the old one while keeping its
     * original place in the drawing order.
     */
    static final Map<UUID, Holo> HOLOS = new LinkedHashMap<>();

    /** Tarifs reçus du serveur (affichage du devis local). */
    public static double priceRail = 10, priceRoad = 6, priceTunnel = 25, maxLen = 4000;
    public static double railMinRadius = 12, roadMinRadius = 12;

    /**
     * Segments with both ends farther than this from the camera are skipped; flags and labels
     * compare against 4*RANGE*RANGE, which is twice this distance.
     */
    private static final double RANGE = 640;

    private ClientPlanHolos() {}

    public static void onHologram(PlanHologramPayload p) {
        // Fewer than 6 values means fewer than two points, so there is no segment to draw, and the
        // owner's hologram is cleared instead.
        if (p.xyz().length < 6) { HOLOS.remove(p.owner()); return; }
        int n = p.xyz().length / 3;
        Vec3[] pts = new Vec3[n];
        double len = 0;
        for (int i = 0; i < n; i++) {
            // Y arrives in quarter blocks and X/Z are centred in the block: for example, (10, 258,
            // -3) gives (10.5, 64.5, -2.5).
            pts[i] = new Vec3(p.xyz()[3 * i] + 0.5, p.xyz()[3 * i + 1] / 4.0, p.xyz()[3 * i + 2] + 0.5);
            // Height changes are ignored: going from (0.5, y, 0.5) to (3.5, y', 4.5) adds 5 to the
            // length.
            if (i > 0) len += Math.hypot(pts[i].x - pts[i - 1].x, pts[i].z - pts[i - 1].z);
        }
        HOLOS.put(p.owner(), new Holo(p.owner(), p.ownerName(), p.kind(), p.ok(), pts, p.marks(), len));
    }

    public static void onPrices(PlanPricesPayload p) {
        // These replace the defaults above and feed pricePerMeter and minRadius.
        priceRail = p.rail(); priceRoad = p.road(); priceTunnel = p.tunnel(); maxLen = p.maxLen();
        railMinRadius = p.railMinRadius(); roadMinRadius = p.roadMinRadius();
    }

    public static void clear() { HOLOS.clear(); }

    // ── Devis local ─────────────────────────────────────────────────────────

    /** Prix au mètre du tracé {@code kind} (-1 = rail). */
    public static double pricePerMeter(int kind) {
        if (kind < 0) return priceRail;
        RoadType t = RoadType.values()[kind];
        // The road price scales with width relative to 9, is floored at 1, and gravel keeps 40 %:
        // with priceRoad 6 and width 6 this gives max(1, 4) = 4, or 1.6 for gravel.
        return Math.max(1, priceRoad * t.width / 9.0) * (t.gravel ? 0.4 : 1.0);
    }

    /** Rayon minimal du tracé {@code kind} (-1 = rail). */
    public static double minRadius(int kind) {
        return kind < 0 ? railMinRadius : RoadType.values()[kind].minRadius(roadMinRadius);
    }

    /**
     * 1.6 is the half width used for rail.
     */
    static double halfWidth(int kind) { return kind < 0 ? 1.6 : RoadType.values()[kind].halfWidth(); }

    // ── Rendu ───────────────────────────────────────────────────────────────

    public static void render(RenderLevelStageEvent e) {
        // Drawing happens only at the after-particles stage, and only when at least one hologram
        // is stored.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES ||HOLOS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Vec3 cam = e.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // A fresh PoseStack has an identity pose; every vertex below is placed relative to the
        // camera by subtracting cam.
        PoseStack.Pose pose = new PoseStack().last();
        UUID me = mc.player.getUUID();
        // pulse swings between 0.5 and 1.0; adding the partial tick to the game time keeps the
        // animation smooth between ticks.
        float pulse = 0.75f + 0.25f * (float) Math.sin((mc.level.getGameTime()
                + e.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.15);

        // Rubans translucides (une passe)
        VertexConsumer q = buffers.getBuffer(RenderType.debugQuads());
        for (Holo h : HOLOS.values()) {
            // The player's own plan is dimmed while the map planner is active and its quote is not
            // valid.
            boolean stale = h.owner.equals(me) && MapPlanClient.active() && !MapPlanClient.quoteValid;
            float al = (stale ? 0.15f : 0.42f) * pulse;
            double hw = halfWidth(h.kind);
            for (int i = 0; i + 1 < h.pts.length; i++) {
                Vec3 a = h.pts[i], b = h.pts[i + 1];
                if (a.distanceToSqr(cam) > RANGE * RANGE && b.distanceToSqr(cam) > RANGE * RANGE) continue;
                // Segments past the end of marks fall back to mark 0.
                float[] c = HoloDraw.markColor(h.marks.length > i ? h.marks[i] : 0);
                // Ribbons are raised 0.12 above the points, while the edges in the next pass sit
                // at 0.15, just above the ribbons.
                HoloDraw.ribbon(q, pose, a.subtract(cam).add(0, 0.12, 0), b.subtract(cam).add(0, 0.12, 0), hw, c[0], c[1], c[2], al);
            }
        }
        // The quads are flushed before the line buffer is requested, so the two batches do not
        // mix.
        buffers.endBatch(RenderType.debugQuads());

        // Structure : bords, jalons, ligne du sol, drapeaux
        VertexConsumer lc = buffers.getBuffer(RenderType.lines());
        for (Holo h : HOLOS.values()) {
            boolean stale = h.owner.equals(me) && MapPlanClient.active() && !MapPlanClient.quoteValid;
            float al = stale ? 0.35f : 1.0f;
            double hw = halfWidth(h.kind);
            for (int i = 0; i + 1 < h.pts.length; i++) {
                Vec3 a = h.pts[i], b = h.pts[i + 1];
                if (a.distanceToSqr(cam) > RANGE * RANGE && b.distanceToSqr(cam) > RANGE * RANGE) continue;
                byte mk = h.marks.length > i ? h.marks[i] : 0;
                float[] c = HoloDraw.markColor(mk);
                Vec3 ra = a.subtract(cam).add(0, 0.15, 0), rb = b.subtract(cam).add(0, 0.15, 0);
                for (double lat : new double[]{-hw, hw}) {
                    // The second call passes rb and a point one more segment further along, so
                    // both ends of the edge are computed from this segment's direction.
                    HoloDraw.line(lc, pose, HoloDraw.side(ra, rb, lat), HoloDraw.side(rb, rb.add(rb.subtract(ra)), lat), c[0], c[1], c[2], al);
                }
                // A 3-block post is drawn at every 8th point.
                if (i % 8 == 0) HoloDraw.line(lc, pose, ra, ra.add(0, 3, 0), c[0], c[1], c[2], al);
                // On every other segment with mark 1, a line is drawn 0.2 above the ground, but
                // only when the ground height is known at both ends (not NaN) and lies more than 2
                // blocks above the plan.
                if (mk == 1 && i % 2 == 0) {
                    double ga = HoloDraw.ground(a.x, a.z), gb = HoloDraw.ground(b.x, b.z);
                    if (!Double.isNaN(ga) && !Double.isNaN(gb) && ga > a.y + 2.0) {
                        HoloDraw.line(lc, pose, new Vec3(a.x, ga + 0.2, a.z).subtract(cam), new Vec3(b.x, gb + 0.2, b.z).subtract(cam), c[0], c[1], c[2], al);
                    }
                }
            }
            // onHologram stores only plans with at least two points, so pts[1] and the last point
            // exist.
            Vec3 s = h.pts[0], f = h.pts[h.pts.length - 1];
            if (s.distanceToSqr(cam) < 4 * RANGE * RANGE) { // drapeau de départ
                Vec3 rs = s.subtract(cam);
                HoloDraw.line(lc, pose, rs, rs.add(0, 24, 0), 1.0f, 0.95f, 0.4f, al);
                // The flag's pennant follows the first segment, flattened to horizontal and 4
                // blocks long; side is perpendicular at 0.3 of that length and forms the
                // arrowhead.
                Vec3 dir = h.pts[1].subtract(s);
                dir = new Vec3(dir.x, 0, dir.z).normalize().scale(4);
                Vec3 tip = rs.add(0, 0.6, 0).add(dir);
                Vec3 side = new Vec3(-dir.z, 0, dir.x).scale(0.3);
                HoloDraw.line(lc, pose, rs.add(0, 0.6, 0), tip, 1.0f, 0.95f, 0.4f, al);
                HoloDraw.line(lc, pose, tip, tip.subtract(dir.scale(0.3)).add(side), 1.0f, 0.95f, 0.4f, al);
                HoloDraw.line(lc, pose, tip, tip.subtract(dir.scale(0.3)).subtract(side), 1.0f, 0.95f, 0.4f, al);
            }
            if (f.distanceToSqr(cam) < 4 * RANGE * RANGE) { // mât d'arrivée
                Vec3 rf = f.subtract(cam);
                HoloDraw.line(lc, pose, rf, rf.add(0, 16, 0), 1.0f, 0.95f, 0.4f, al);
            }
        }
        buffers.endBatch(RenderType.lines());

        // Étiquettes
        for (Holo h : HOLOS.values()) {
            String who = h.owner.equals(me) ? "ton devis" : "devis de " + h.name;
            String what = MapPlanClient.label(h.kind);
            Vec3 s = h.pts[0], f = h.pts[h.pts.length - 1];
            if (s.distanceToSqr(cam) < 4 * RANGE * RANGE) {
                HoloDraw.label(buffers, e.getCamera(), s.add(0, 25, 0),
                        "▶ Départ · " + what, -8090);
                // %.0f rounds the length to whole metres, and rail plans get an extra note.
                HoloDraw.label(buffers, e.getCamera(), s.add(0, 23.6, 0),
                        String.format("%s · %.0f m%s", who, h.length,
                                h.kind < 0 ? " · amène la voie ici" : ""), -2236963);
            }
            if (f.distanceToSqr(cam) < 4 * RANGE * RANGE) {
                HoloDraw.label(buffers, e.getCamera(), f.add(0, 17, 0), "■ Arrivée · " + what, -8090);
            }
        }
        // Called without an argument, endBatch flushes every remaining buffer, including the text
        // labels.
        buffers.endBatch();
    }
}
