/*
 * Drives the road planner's live preview and shows ongoing road works on the client. tickPreview
 * reads the planner item from either hand. It plans a segment from the stored start to the block
 * under the crosshair, caches the costly layout and tunnel spans, and writes a cost or error line
 * to the action bar, keeping its results in static fields. onRenderStage reads those fields at the
 * after-particles stage to draw the translucent surface, the edge ribbons, the obstacle box and
 * the start arrow. It also draws fences, a work front and bore arches for each nearby plan in
 * ClientRoads.PLANS. All geometry is made camera-relative by subtracting the camera position and
 * drawn with an identity pose.
 */
package fr.beltavan.rail.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.core.RoadBore;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.item.RoadPlannerItem;
import fr.beltavan.rail.server.RoadWorks;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** Preview live de la route qui suit la visée : rubans du tracé, surface,
 *  coût en tête, poteau de départ, barrières de chantier. */
public final class RoadRenderer {

    private RoadRenderer() {}

    /**
     * Compared squared against distances (25600), so plans farther than 160 blocks get no fences
     * or arches.
     */
    private static final double PLAN_RANGE = 160.0;

    /**
     * Shared preview state, written by tickPreview and read by onRenderStage; ghost is the planned
     * segment, null when there is nothing to preview.
     */
    private static TrackSegment ghost;
    /**
     * Also set to false when the layout finds an obstacle, which turns both the surface and the
     * ribbons red.
     */
    private static boolean ghostOk;
    /**
     * Either the stored start or, before the first click, the anchor the cursor would snap to.
     */
    private static TrackPlanner.Anchor ghostStart;
    // Layout coûteux : recalculé rarement, pas chaque frame.
    private static List<double[]> ghostTunnels = List.of();
    /**
     * Cached together with ghostKey and ghostComputed; null when no planner is held or no segment
     * was planned.
     */
    private static RoadLayout.Result ghostLayout;
    private static RoadType ghostType = RoadType.DEPARTEMENTALE;
    private static boolean ghostYellow;
    private static String ghostKey = "";
    private static long ghostComputed;

    /**
     * Any Throwable from RoadWorks.params falls back to default parameters, so the preview keeps
     * working client-side.
     */
    private static RoadLayout.Params params() {
        try { return RoadWorks.params(); } catch (Throwable t) { return RoadLayout.Params.DEFAULT; }
    }

    public static void tickPreview() {
        Minecraft mc = Minecraft.getInstance();
        // Cleared on every call so a stale ghost is never drawn once a check below fails; the
        // layout cache survives unless cleared explicitly.
        ghost = null; ghostStart = null;
        if (mc.player == null || mc.level == null) return;
        ItemStack stack = mc.player.getItemInHand(InteractionHand.MAIN_HAND);
        // The main hand wins, and the off hand is checked only when it holds no planner; holding
        // neither also drops the cached layout.
        if (!(stack.getItem() instanceof RoadPlannerItem)) {
            stack = mc.player.getItemInHand(InteractionHand.OFF_HAND);
            if (!(stack.getItem() instanceof RoadPlannerItem)) { ghostLayout = null; ghostKey = ""; return; }
        }
        RoadType type = RoadPlannerItem.typeOf(stack);
        ghostType = type;
        ghostYellow = RoadPlannerItem.yellowOf(stack);
        Vec3 cursor = null;
        if (mc.hitResult instanceof BlockHitResult bh && bh.getType() == HitResult.Type.BLOCK)
            cursor = TrackPlanner.groundPoint(bh.getBlockPos(), bh.getDirection());

        // The quiet period only silences action bar messages; the planning below still runs.
        boolean quiet = mc.level.getGameTime() < RoadPlannerItem.clientQuietUntil;
        // Créatif = immédiat ; sinon, si le finisseur est requis, le chantier lui revient.
        boolean creative = mc.player.getAbilities().instabuild;
        // In survival with a paver required, the work is only planned; this changes just the
        // wording of the cost line.
        boolean planOnly = !creative && ClientRoads.paverRequired;
        TrackPlanner.Anchor start = RoadPlannerItem.startOf(stack);
        ghostStart = start;
        // With no start yet, only the would-be start anchor is shown and no route is planned.
        if (start == null) {
            if (cursor != null) {
                // Annonce si ce départ se raccroche à une route existante.
                TrackPlanner.Anchor a = RoadPlannerItem.startAnchor(ClientRoads.VIEW, ClientRoads.snapRoads(),
                        cursor, type, mc.player.getYRot());
                ghostStart = a;
                // The anchor counts as snapped when it moved more than 0.001 blocks from the
                // cursor (1e-6 squared).
                boolean snapped = a.pos().distanceToSqr(cursor) > 1e-6;
                // Raccroché ailleurs qu'à une extrémité : embranchement.
                boolean branch = snapped && ClientRoads.VIEW.endpointNear(cursor, 2.5) == null;
                if (!quiet) {
                    mc.gui.setOverlayMessage(Component.literal(
                            "§6" + RoadPlannerItem.label(stack) + "§r  "
                          + (branch ? "Clic droit : embranchement sur cette route"
                                    : snapped ? "Clic droit : prolonger cette route"
                                              : "Clic droit : départ de la route")
                          + "  §7(sneak + clic dans le vide : autre gabarit)"), false);
                }
            }
            return;
        }
        // With a start but no aimed block, the ghost stays null and only a hint is shown.
        if (cursor == null) { if (!quiet)
            mc.gui.setOverlayMessage(Component.literal("Vise le sol pour l'arrivée — sneak + clic dans le vide : annuler"), false); return; }

        // A non-null side means the arrival joins an existing road, which adds the junction tag to
        // the cost line.
        TrackPlanner.Endpoint side = RoadPlannerItem.sideEnd(ClientRoads.VIEW, ClientRoads.snapRoads(), cursor, start, type);
        TrackPlanner.Plan plan = TrackPlanner.plan(ClientRoads.VIEW, start, cursor, mc.player.getYRot(),
                mc.player.isShiftKeyDown(), ClientRoads.limits(type), side);
        ghost = plan.segment();
        ghostOk = plan.ok();
        if (ghost == null) { ghostLayout = null; ghostKey = ""; }
        else {
            // Layout recalculé seulement si le tracé change ou trop vieux.
            String k = ghost.p0 + "|" + ghost.p1 + "|" + ghost.p2 + "|" + ghost.p3 + "|" + type;
            long now = mc.level.getGameTime();
            // Recomputed when the control points or type change, or after more than 20 game ticks;
            // a layout computed at tick 100 for the same segment is redone at tick 121.
            if (!k.equals(ghostKey) || now - ghostComputed > 20) {
                ghostKey = k; ghostComputed = now;
                ghostLayout = RoadLayout.compute(RoadWorks.terrain(mc.level), ghost, type, params());
                // Portions en tunnel du tracé, pour le devis.
                ClientLevel cl2 = mc.level;
                // The height sampler returns the motion-blocking height plus one in loaded chunks
                // and a fixed value elsewhere; each span is a start and end distance along the
                // segment.
                ghostTunnels = RoadBore.tunnelSpans(ghost,
                        (x, z) -> cl2.hasChunk(x >> 4, z >> 4)
                                ? cl2.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) + 1 : -1073741824,
                        RailConfig.ROAD_CLEARANCE.get() + 1.0);
            }
        }
        String msg;
        // The plan itself is valid, but the layout hit a block; the preview is then marked invalid
        // and the block is named with its coordinates.
        if (plan.ok() && ghostLayout != null && !ghostLayout.ok()) {
            // Obstacle sur le tracé : signalé avant la pose.
            ghostOk = false;
            BlockPos o = ghostLayout.obstacle();
            net.minecraft.world.level.block.state.BlockState bs = mc.level.getBlockState(o);
            msg = "§c✖ Obstacle : " + bs.getBlock().getName().getString()
                  + " en " + o.getX() + " " + o.getY() + " " + o.getZ();
        } else if (plan.ok() && ghostLayout != null) {
            RoadLayout.Result r = ghostLayout;
            StringBuilder sb = new StringBuilder("§a" + TrackPlanner.describe(plan.segment())
                    + "  §7| " + (type.gravel ? "gravier " : "enrobé ") + r.surface());
            if (r.fill() > 0)   sb.append(" · remblai ").append(r.fill());
            if (r.paint() > 0)  sb.append(" · colorant ").append(r.paint());
            if (r.cut() > 0)    sb.append(" · déblai ").append(r.cut());
            if (r.bridges() > 0) sb.append("  §e| pont (").append(r.bridges()).append(" col.)");
            double tun = 0.0;
            // The total tunnel length is the sum of end minus start over all spans; spans [4,10]
            // and [20,23] give 9 m.
            for (double[] sp : ghostTunnels) tun += sp[1] - sp[0];
            if (tun > 0) sb.append(String.format("  §d| ⛰ tunnel %.0f m : tunnelier routier", tun));
            if (side != null) sb.append("  §b⇢ carrefour");
            else if (plan.snappedEnd()) sb.append("  §b⇢ raccord");
            // The creative branch is reached only when planOnly is false, and planOnly already
            // excludes creative.
            sb.append(planOnly ? "  §6| chantier pour le finisseur"
                               : creative ? "  §b| construite tout de suite"
                                          : "  §7| payée sur ton inventaire");
            msg = sb.toString();
        } else {
            msg = "§c✖ " + plan.error();
        }
        if (!quiet) mc.gui.setOverlayMessage(Component.literal(msg), false);
    }

    public static void onRenderStage(RenderLevelStageEvent e) {
        // Every other stage returns at once, so the preview is drawn once per frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 cam = e.getCamera().getPosition();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // A fresh PoseStack gives the identity pose, since every vertex is already
        // camera-relative.
        PoseStack.Pose pose = new PoseStack().last();

        // Surface du fantôme : 1 quad par bloc-tête (translucide).
        if (ghost != null && ghostLayout != null) {
            // Flushed right after the loop, so the translucent quads are batched apart from the
            // lines drawn afterwards.
            VertexConsumer q = buffers.getBuffer(RenderType.debugQuads());
            for (RoadLayout.Column c : ghostLayout.cols()) {
                // Mark 1 is white unless the item asks for yellow, and mark 2 is always yellow. A
                // bridge blends toward blue, turning asphalt (.22, .22, .24) into (.232, .332,
                // .544). An invalid ghost then adds 0.5 red, capped at 1, and halves green and
                // blue.
                float r, g, b, a = 0.55f;
                if (c.shoulder()) { r = .55f; g = .42f; b = .28f; }
                else if (c.mark() == 1 && !ghostYellow) { r = .95f; g = .95f; b = .95f; }
                else if (c.mark() == 1)                  { r = .95f; g = .78f; b = .18f; }
                else if (c.mark() == 2)                  { r = .95f; g = .78f; b = .18f; }
                else if (ghostType.gravel)               { r = .62f; g = .58f; b = .50f; }
                else                                     { r = .22f; g = .22f; b = .24f; }
                if (c.bridge()) { r = r * 0.6f + 0.1f; g = g * 0.6f + 0.2f; b = b * 0.6f + 0.4f; }
                if (!ghostOk) { r = Math.min(1f, r + 0.5f); g *= 0.5f; b *= 0.5f; }
                // Shoulders sit at their base height and other columns on their top; the 0.03 lift
                // keeps the quad just above the block face.
                double y = c.shoulder() ? c.base() : c.topY();
                float x0 = (float)(c.x() - cam.x), z0 = (float)(c.z() - cam.z);
                float yy = (float)(y + 0.03 - cam.y);
                // The four corners of the unit square covering the column's block.
                q.addVertex(pose, x0,      yy, z0).setColor(r, g, b, a);
                q.addVertex(pose, x0,      yy, z0 + 1).setColor(r, g, b, a);
                q.addVertex(pose, x0 + 1,  yy, z0 + 1).setColor(r, g, b, a);
                q.addVertex(pose, x0 + 1,  yy, z0).setColor(r, g, b, a);
            }
            buffers.endBatch(RenderType.debugQuads());
        }

        VertexConsumer lc = buffers.getBuffer(RenderType.lines());

        // Chantiers en cours : barrières latérales + restant + cintre de percement.
        for (RoadPlan p : ClientRoads.PLANS.values()) {
            TrackSegment s = p.seg;
            // The bounds are widened by the half width so road edges count, then tested against
            // PLAN_RANGE squared.
            if (s.bounds().inflate(p.type.halfWidth()).distanceToSqr(cam) > PLAN_RANGE * PLAN_RANGE) continue;
            double len = s.length();
            // done counts from whichever end the work started: with a length of 20 and done at 5,
            // the rest is 5..20 from the start or 0..15 from the end.
            double from = p.fromStart ? p.done : 0.0, to = p.fromStart ? len : len - p.done;
            // Under 0.1 blocks left means nothing is drawn for this plan.
            if (to - from < 0.1) continue;
            double hw = p.type.halfWidth();
            // About one step per block with at least 2: 7.3 blocks left gives 8 steps, with fence
            // posts at i = 0, 4 and 8.
            int n = Math.max(2, (int) Math.ceil((to - from) / 1.0));
            for (int side : new int[]{-1, 1}) {
                Vec3 prev = null;
                for (int i = 0; i <= n; i++) {
                    double at = from + (to - from) * i / n;
                    Vec3 pt = edge(s, at, side * hw, cam);
                    if (prev != null) line(lc, pose, prev, pt, 1f, 0.55f, 0.1f);
                    if (i % 4 == 0) line(lc, pose, pt, pt.add(0, 1.2, 0), 1f, 0.45f, 0.05f);
                    prev = pt;
                }
            }
            // Front du chantier.
            Vec3 a = edge(s, p.fromStart ? from : to, -hw, cam), b = edge(s, p.fromStart ? from : to, hw, cam);
            line(lc, pose, a, b, 1f, 0.8f, 0.2f);
            // Cintres : arcs de la section du tunnel, espacés d'environ 6 m.
            if (p.needsBoring()) {
                RoadBore.Section sec = RoadBore.section(p.type, RailConfig.ROAD_CLEARANCE.get());
                // The bored part is measured from its own end, in the same way as done above.
                double b0 = p.boreFromStart ? p.bored : 0.0, b1 = p.boreFromStart ? len : len - p.bored;
                // The step is the bored range split into round(range/6) parts, at least one block.
                // A range of 20 gives 3 parts, so arches fall at 0, 6.67, 13.33 and 20. A range of
                // 0 still draws one arch at b0.
                for (double at = b0; at <= b1 + 1e-6; at += Math.max(1.0, (b1 - b0) / Math.max(1, Math.round((b1 - b0) / 6.0)))) {
                    Vec3 prev = null;
                    for (int k = 0; k <= 16; k++) {
                        // 17 points on a half circle: the lateral offset goes from -half to +half
                        // and the height from wall to wall plus rise at the middle. The first and
                        // last points also get vertical legs from the ground.
                        double ang = Math.PI * k / 16.0;
                        double lat = -Math.cos(ang) * sec.half(), h = sec.wall() + Math.sin(ang) * sec.rise();
                        Vec3 base = edge(s, at, lat, cam);
                        Vec3 q = base.add(0, h, 0);
                        if (k == 0 || k == 16) line(lc, pose, base, q, 0.75f, 0.35f, 1f);
                        if (prev != null) line(lc, pose, prev, q, 0.75f, 0.35f, 1f);
                        prev = q;
                    }
                }
            }
        }

        // Ruban-fantôme.
        if (ghost != null) {
            // Green when valid, red otherwise.
            float r = ghostOk ? 0.25f : 1f, g = ghostOk ? 1f : 0.2f, b = ghostOk ? 0.35f : 0.2f;
            double len = ghost.length(), hw = ghostType.halfWidth();
            // One point per half block, so a length of 10 gives 20 steps; the points are lifted
            // 0.1 above the edge height.
            int n = Math.max(2, (int) Math.ceil(len / 0.5));
            for (double lat : new double[]{-hw, hw}) {
                Vec3 prev = null;
                for (int i = 0; i <= n; i++) {
                    Vec3 pt = edge(ghost, len * i / n, lat, cam).add(0, 0.1, 0);
                    if (prev != null) line(lc, pose, prev, pt, r, g, b);
                    prev = pt;
                }
            }
            // Obstacle exact : cube rouge autour du premier bloc bloquant.
            if (ghostLayout != null && ghostLayout.obstacle() != null)
                box(lc, pose, ghostLayout.obstacle(), cam);
        }

        // Départ (poteau orange avec flèche).
        if (ghostStart != null) {
            // A 1.5-tall pole sits 0.4 above the start, with a 2.5-long arrow along the start
            // direction. The two barbs run from the tip back to three quarters of its length,
            // offset sideways by a quarter of the arrow (0.625 when dir is a unit vector).
            Vec3 p = ghostStart.pos().subtract(cam).add(0, 0.4, 0);
            Vec3 d = ghostStart.dir().scale(2.5);
            line(lc, pose, p, p.add(0, 1.5, 0), 1f, .85f, .2f);
            line(lc, pose, p, p.add(d), 1f, .85f, .2f);
            Vec3 side = new Vec3(-d.z, 0, d.x).scale(0.25);
            line(lc, pose, p.add(d), p.add(d.scale(0.75)).add(side), 1f, .85f, .2f);
            line(lc, pose, p.add(d), p.add(d.scale(0.75)).subtract(side), 1f, .85f, .2f);
        }

        // A single flush covers the fences, arches, ribbons, box and arrow.
        buffers.endBatch(RenderType.lines());
    }

    /** Point décalé latéralement de lat à l'abscisse at, relatif à la caméra, légèrement surélevé. */
    private static Vec3 edge(TrackSegment s, double at, double lat, Vec3 cam) {
        // The normal is the tangent turned 90 degrees in the horizontal plane; a vertical or zero
        // tangent leaves it near zero, so +X is used instead.
        Vec3 p = s.posAt(at), t = s.tangentAt(at);
        Vec3 n = new Vec3(-t.z, 0, t.x);
        n = n.lengthSqr() < 1e-9 ? new Vec3(1, 0, 0) : n.normalize();
        // Hauteur quantifiée comme la surface posée.
        return new Vec3(p.x + n.x * lat,
                RoadLayout.quantize(p.y, 8) + 0.05,
                p.z + n.z * lat).subtract(cam);
    }

    /**
     * Draws the 12 edges of the block's unit cube in red, four parallel to each axis.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose pose, BlockPos b, Vec3 cam) {
        Vec3 o = Vec3.atLowerCornerOf(b).subtract(cam);
        double[] xs = {0, 1};
        for (double y : xs) for (double z : xs) line(vc, pose, o.add(0, y, z), o.add(1, y, z), 1, .1f, .1f);
        for (double x : xs) for (double z : xs) line(vc, pose, o.add(x, 0, z), o.add(x, 1, z), 1, .1f, .1f);
        for (double x : xs) for (double y : xs) line(vc, pose, o.add(x, y, 0), o.add(x, y, 1), 1, .1f, .1f);
    }

    /** Segment de ligne (position, couleur, normale). */
    private static void line(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, float r, float g, float blue) {
        // Zero-length segments are skipped because they have no direction to normalize; each
        // vertex carries the segment's unit direction as its normal.
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1e-10) return;
        d = d.normalize();
        vc.addVertex(pose, (float) a.x, (float) a.y, (float) a.z).setColor(r, g, blue, 1f)
            .setNormal(pose, (float) d.x, (float) d.y, (float) d.z);
        vc.addVertex(pose, (float) b.x, (float) b.y, (float) b.z).setColor(r, g, blue, 1f)
            .setNormal(pose, (float) d.x, (float) d.y, (float) d.z);
    }
}
