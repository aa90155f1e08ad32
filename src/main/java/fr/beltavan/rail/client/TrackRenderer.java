/*
 * Draws rail track segments that the client holds in its net state, in three forms: built network
 * segments as cached static vertex buffers at the AFTER_CUTOUT_BLOCKS stage, pending plans as
 * pulsing amber translucent meshes, and a live preview of the track being planned, both at
 * AFTER_PARTICLES. onRenderStage picks the path by stage. tickPreview and its helpers recompute
 * the preview into static ghost fields, which renderPreview only reads, so a preview appears only
 * after tickPreview has filled them. Every mesh comes from MeshBuilder as a flat float array with
 * 8 floats per vertex: position 0–2, uv 3–4, normal 5–7, local to an integer origin. Built buffers
 * are cached per segment id in MESHES and pending-plan arrays in PLAN_MESHES, with at most
 * BUILDS_PER_FRAME new builds per render call.
 */
package fr.beltavan.rail.client;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.client.model.MeshBuilder;
import fr.beltavan.rail.client.model.TrackMesh;
import fr.beltavan.rail.core.TrackFill;
import fr.beltavan.rail.core.TrackPlanner;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.item.TrackPieceItem;
import fr.beltavan.rail.item.TrackPlannerItem;
import fr.beltavan.rail.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Rendu des voies : pour chaque tracé, un mesh poussé dans un VertexBuffer,
 * posé avec l'offset de chunk (origine entière du tracé). Construction
 * pendant l'événement de rendu, avec lumière monde calculée par sommet.
 * Construction limitée par frame, détails seulement de près, culling
 * frustum, et cache jeté quand le tracé sort du réseau ou s'éloigne.
 */
public final class TrackRenderer {
    /**
     * Segments are drawn only when dist() from the camera to their bounding box is at most 208
     * blocks. The wider DROP_RANGE keeps cached buffers for segments between 208 and 272 blocks,
     * so moving back and forth across the draw edge does not force a rebuild.
     */
    private static final double DRAW_RANGE = 208.0;
    private static final double DROP_RANGE = 272.0;
    /**
     * Below 96 blocks a mesh is built with details. A plain mesh is rebuilt when the camera comes
     * closer. A detailed mesh is kept when the camera moves away, because staleness only checks
     * details that are returning.
     */
    private static final double DETAIL_RANGE = 96.0;
    /**
     * Within 64 blocks a mesh older than RELIGHT_TICKS game ticks counts as stale. It is rebuilt
     * so that its baked per-vertex light follows changes in world light.
     */
    private static final double RELIGHT_RANGE = 64.0;
    /**
     * Separate cap in renderTracks and in renderPlans. Stale meshes beyond the cap wait for a
     * later frame.
     */
    private static final int BUILDS_PER_FRAME = 2;
    private static final int RELIGHT_TICKS = 100;

    /**
     * vbo owns the GPU buffer and must be closed once. origin is the floored p0, uploaded as the
     * shader chunk offset. built is the game time of the build and drives relighting. details
     * records which variant was built.
     */
    private record Mesh(VertexBuffer vbo, Vec3 origin, long built, boolean details) {
    }

    /**
     * Keyed by segment id. Entries leave through drop, dropAll or the purge in renderTracks, and
     * each of these closes the buffer.
     */
    private static final Map<Integer, Mesh> MESHES = new HashMap<>();

    private TrackRenderer() {
    }

    /** Retire le mesh du tracé ; le vbo est fermé sur le thread de rendu. */
    public static void drop(int id) {
        // Removal happens at once, while the close is queued with recordRenderCall. An id with no
        // mesh does nothing.
        Mesh m = MESHES.remove(id);
        if (m != null) {
            RenderSystem.recordRenderCall(m.vbo::close);
        }
    }

    public static void dropAll() {
        // copie avant clear() : la fermeture des vbo est différée au thread de rendu
        List<Mesh> all = new ArrayList<>(MESHES.values());
        MESHES.clear();
        RenderSystem.recordRenderCall(() -> all.forEach(m -> m.vbo.close()));
    }

    /**
     * Each float array is a {u0, v0, u1, v1} rectangle in the block atlas. The five track sprites
     * come from the mod namespace, and the last rectangle is the fill block's texture.
     */
    private static TrackMesh.Tex tex(final String fill) {
        // sprites de l'atlas des blocs
        TextureAtlas atlas = Minecraft.getInstance().getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS);
        return new TrackMesh.Tex(
                r(atlas, "ballast"), r(atlas, "sleeper"), r(atlas, "rail_head"),
                r(atlas, "rail_web"), r(atlas, "rail_clip"), fillSprite(fill));
    }

    /** Texture du bloc de remblai (u0,v0,u1,v1), pavé par défaut. */
    private static float[] fillSprite(final String id) {
        // A null id is looked up as an empty string. Any lookup that yields null or air falls back
        // to cobblestone, so the fill texture always comes from a real block model.
        Block b = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(id == null ? "" : id));
        if (b == null || b == Blocks.AIR) {
            b = Blocks.COBBLESTONE;
        }
        // The particle icon of the default state's model serves as the single texture for the
        // whole fill.
        var s = Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(b.defaultBlockState()).getParticleIcon();
        return new float[]{s.getU0(), s.getV0(), s.getU1(), s.getV1()};
    }

    private static float[] r(final TextureAtlas atlas, final String name) {
        TextureAtlasSprite s = atlas.getSprite(PaxRail.id("block/" + name));
        return new float[]{s.getU0(), s.getV0(), s.getU1(), s.getV1()};
    }

    /**
     * Builds the track geometry through TrackMesh, bakes colour and light into each vertex, and
     * uploads the result into a new static VertexBuffer. The caller takes ownership of the buffer
     * and must close it when the mesh is replaced or dropped.
     */
    private static Mesh build(final ClientLevel level, final TrackSegment s,
                              final boolean details, final long now) {
        // Flooring keeps vertices local and small for float precision; the offset is restored at
        // draw time through CHUNK_OFFSET. Example: p0 (10.7, 64.2, -3.4) gives origin (10, 64,
        // -4).
        Vec3 origin = new Vec3(Math.floor(s.p0.x), Math.floor(s.p0.y), Math.floor(s.p0.z));
        MeshBuilder mb = new MeshBuilder();
        TrackMesh.build(mb, s, origin, tex(s.fill), details);
        float[] d = mb.build();
        int verts = d.length / 8;

        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // Many vertices share a block, so each light value is looked up once per build. -1 marks a
        // miss, since packed light values are never negative.
        Long2IntOpenHashMap light = new Long2IntOpenHashMap();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        try (ByteBufferBuilder bytes = new ByteBufferBuilder(
                Math.max(256, verts * DefaultVertexFormat.BLOCK.getVertexSize()))) {
            BufferBuilder b = new BufferBuilder(bytes,
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (int i = 0; i < d.length; i += 8) {
                float x = d[i], y = d[i + 1], z = d[i + 2];
                float nx = d[i + 5], ny = d[i + 6], nz = d[i + 7];
                // lumière monde du bloc sous le sommet, mise en cache par position
                mp.set(Math.floor(origin.x + x), Math.floor(origin.y + y + 0.05), Math.floor(origin.z + z));
                long key = mp.asLong();
                int l = light.getOrDefault(key, -1);
                if (l == -1) {
                    l = LevelRenderer.getLightColor(level, mp);
                    light.put(key, l);
                }

                // ombrage façon cube (haut 1.0, bas 0.5, Z 0.8, X 0.6)
                float shade = ny * ny * (ny > 0 ? 1f : 0.5f) + nz * nz * 0.8f + nx * nx * 0.6f;
                int c = Math.min(255, Math.round(shade * 255f));
                b.addVertex(x, y, z)
                        .setColor(c, c, c, 255)
                        .setUv(d[i + 3], d[i + 4])
                        .setLight(l)
                        .setNormal(nx, ny, nz);
            }
            // When no vertex was added, nothing is uploaded and the buffer keeps no format.
            // renderTracks then skips it at draw time but still caches it and closes it later.
            MeshData md = b.build();
            if (md != null) {
                vbo.bind();
                vbo.upload(md);
                VertexBuffer.unbind();
            }
        }
        return new Mesh(vbo, origin, now, details);
    }

    // ---------------- traceur : rendu statut plan + aperçu ----------------

    /** Mesh ambré d'un tracé en attente, en coordonnées LOCALES (origine = p0 du tracé). */
    private record PlanMesh(float[] data, Vec3 origin) {
    }

    /**
     * Holds only float arrays, with no GPU buffer, so dropPlan and dropPlans need no deferred
     * close.
     */
    private static final Map<Integer, PlanMesh> PLAN_MESHES = new HashMap<>();
    private static final double PLAN_RANGE = 160.0;

    public static void dropPlan(int id) {
        PLAN_MESHES.remove(id);
    }

    public static void dropPlans() {
        PLAN_MESHES.clear();
    }

    /** Aperçu du tracé en cours au traceur (ou de la voie droite). */
    private static TrackSegment ghost;
    private static final List<TrackSegment> ghostMore = new java.util.ArrayList<>();
    /**
     * Chooses the green tint over red in renderPreview. It starts as plan.ok() and is lowered for
     * obstacles or missing items.
     */
    private static boolean ghostOk;
    /** Départ de la preview (également en attente de seconde clé). */
    private static TrackPlanner.Anchor ghostStart;
    private static net.minecraft.world.phys.Vec3 ghostCursor;
    /** Mesh de la preview en coordonnées locales (origine = p0). */
    private static float[] ghostMesh;
    /**
     * Floored p0 of ghost. ghostMesh is local to it, including the vertices of the ghostMore
     * segments.
     */
    private static Vec3 ghostOrigin = Vec3.ZERO;

    /**
     * Fill result merged over ghost and every ghostMore segment. ghostMat is the block used for
     * it, and both are only rewritten when buildGhost recomputes.
     */
    private static TrackFill.Result ghostFill;
    private static net.minecraft.world.level.block.state.BlockState ghostMat;
    /** Positions du remblai de l'aperçu (faces entre deux blocs de remblai omises). */
    private static it.unimi.dsi.fastutil.longs.LongOpenHashSet ghostFillSet
            = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /**
     * Cache key of the last buildGhost. It is reset whenever the preview is cleared, so the next
     * build cannot match it and recomputes.
     */
    private static String ghostKey = "";
    private static long ghostComputed;

    /**
     * A change to any control point, to the fill switch or to the material yields a different key
     * and forces a new preview build.
     */
    private static String key(final TrackSegment s, final boolean fill, final Object mat) {
        return s.p0 + "|" + s.p1 + "|" + s.p2 + "|" + s.p3 + "|" + fill + "|" + mat;
    }

    /**
     * Draws each pending plan within PLAN_RANGE and in the frustum as a full-bright amber
     * translucent copy of the track mesh, then a vertical tick every 4 blocks along it. Plan
     * meshes are built lazily without details, and at most BUILDS_PER_FRAME per frame.
     */
    private static void renderPlans(final RenderLevelStageEvent e) {
        if (ClientTrackNet.PLANS.segments.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 cam = e.getCamera().getPosition();
        Frustum frustum = e.getFrustum();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        // The pose is identity, because vertices are already made relative to the camera by hand.
        PoseStack.Pose pose = new PoseStack().last();
        net.minecraft.client.renderer.RenderType rt =
                net.minecraft.client.renderer.RenderType.entityTranslucent(
                        net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer vc = buffers.getBuffer(rt);
        int budget = BUILDS_PER_FRAME;
        // Alpha swings between 0.28 and 0.48. At 0.15 rad per game tick one full cycle lasts about
        // 42 ticks, and with no level the pulse stays at 0.38.
        float pulse = 0.38f + 0.10f * (float) Math.sin(
                (mc.level == null ? 0 : mc.level.getGameTime()) * 0.15);
        // 1) mesh ambré pulsant des tracés en attente
        java.util.List<TrackSegment> drawn = new java.util.ArrayList<>();
        for (TrackSegment s : ClientTrackNet.PLANS.segments.values()) {
            if (dist(s, cam) > PLAN_RANGE) {
                continue;
            }
            if (frustum != null && !frustum.isVisible(s.bounds())) {
                continue;
            }
            PlanMesh m = PLAN_MESHES.get(s.id);
            if (m == null) {
                // Post-decrement: with a budget of 2 the first two missing meshes are built and
                // the third sees 0 and is skipped. A skipped plan is not drawn this frame and gets
                // no ticks either, because it never reaches drawn.
                if (budget-- <= 0) {
                    continue;
                }
                net.minecraft.world.phys.Vec3 o = new net.minecraft.world.phys.Vec3(
                        Math.floor(s.p0.x), Math.floor(s.p0.y), Math.floor(s.p0.z));
                MeshBuilder mb = new MeshBuilder();
                TrackMesh.build(mb, s, o, tex(s.fill), false);
                m = new PlanMesh(mb.build(), o);
                PLAN_MESHES.put(s.id, m);
            }
            // The origin is moved to camera space once per plan, and each vertex then adds its
            // local offset.
            net.minecraft.world.phys.Vec3 o = m.origin().subtract(cam);
            float[] d = m.data();
            for (int i = 0; i < d.length; i += 8) {
                float nx = d[i + 5], ny = d[i + 6], nz = d[i + 7];
                float sh = ny * ny * (ny > 0 ? 1f : 0.5f) + nz * nz * 0.8f + nx * nx * 0.6f;
                vc.addVertex(pose, (float) (o.x + d[i]), (float) (o.y + d[i + 1]),
                                (float) (o.z + d[i + 2]))
                        .setColor(1.0f * sh, 0.78f * sh, 0.35f * sh, pulse)
                        .setUv(d[i + 3], d[i + 4])
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(15 << 4 | 15 << 20)
                        .setNormal(pose, nx, ny, nz);
            }
            drawn.add(s);
        }
        // The translucent batch is flushed before the lines buffer is requested from the same
        // buffer source.
        buffers.endBatch(rt);
        // 2) traits verticaux tous les 4 m le long des tracés dessinés
        VertexConsumer lc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.lines());
        for (TrackSegment s : drawn) {
            // Every point returned by sample(4.0) gets a 1.2-block orange vertical line.
            for (net.minecraft.world.phys.Vec3 q : s.sample(4.0)) {
                net.minecraft.world.phys.Vec3 a = q.subtract(cam);
                line(lc, pose, a, a.add(0, 1.2, 0), 1.0f, 0.55f, 0.1f, 1.0f);
            }
        }
        buffers.endBatch(net.minecraft.client.renderer.RenderType.lines());
    }

    public static void onRenderStage(final RenderLevelStageEvent e) {
        // Built tracks are drawn with the opaque cutout geometry, while plans and the preview go
        // after particles, where their translucent passes run.
        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            renderTracks(e);
        } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            renderPlans(e);
            renderPreview(e);
        }
    }

    /**
     * Purges unwanted meshes, rebuilds stale ones within budget, then draws every visible cached
     * buffer with the cutoutMipped shader, setting the chunk offset per mesh.
     */
    private static void renderTracks(final RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // An empty network with meshes still cached goes on, so the purge below can close them,
        // for example after a change of world.
        if (level == null || (ClientTrackNet.NET.segments.isEmpty() && MESHES.isEmpty())) {
            return;
        }
        Vec3 cam = e.getCamera().getPosition();
        Frustum frustum = e.getFrustum();
        long now = level.getGameTime();

        // purge : sorti du réseau, trop loin, ou réseau vidé (changement de monde)
        MESHES.entrySet().removeIf(en -> {
            TrackSegment s = ClientTrackNet.NET.segments.get(en.getKey());
            if (s != null && dist(s, cam) <= DROP_RANGE) {
                return false;
            }
            en.getValue().vbo.close();
            return true;
        });

        List<Map.Entry<TrackSegment, Mesh>> visible = new ArrayList<>();
        int budget = BUILDS_PER_FRAME;
        for (TrackSegment s : ClientTrackNet.NET.segments.values()) {
            // voie en blocs de rails : pas de mesh
            if ("paxrail:block_rails".equals(s.fill)) {
                continue;
            }
            double dd = dist(s, cam);
            if (dd > DRAW_RANGE || (frustum != null && !frustum.isVisible(s.bounds()))) {
                continue;
            }
            // vu seulement si la chunk du point central est chargée côté client
            net.minecraft.core.BlockPos mid = net.minecraft.core.BlockPos.containing(
                    s.posAt(s.length() / 2));
            if (!level.isLoaded(mid)) {
                continue;
            }
            Mesh m = MESHES.get(s.id);
            boolean wantDetails = dd < DETAIL_RANGE;
            // Example: a mesh built plain at 120 blocks turns stale at 90 because details return.
            // Back at 150 the detailed mesh is kept. At 50 blocks, a mesh built at tick 890 is
            // stale at tick 1000 since 110 > 100.
            boolean stale = m == null
                    || (m.details != wantDetails && wantDetails) // détails qui reviennent près
                    || (dd < RELIGHT_RANGE && now - m.built > RELIGHT_TICKS); // lumières périmées
            // Once the budget is spent, a stale mesh that exists is still drawn as it is, and a
            // missing one is simply not drawn this frame.
            if (stale && budget > 0) {
                budget--;
                Mesh nm = build(level, s, wantDetails, now);
                // The old buffer is closed only after its replacement has been built.
                if (m != null) {
                    m.vbo.close();
                }
                MESHES.put(s.id, nm);
                m = nm;
            }
            if (m != null) {
                visible.add(Map.entry(s, m));
            }
        }
        if (visible.isEmpty()) {
            return;
        }

        RenderType rt = RenderType.cutoutMipped();
        // Setting up the render type binds its shader, which is then read back from RenderSystem.
        // Without a shader the state is cleared and nothing is drawn.
        rt.setupRenderState();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            rt.clearRenderState();
            return;
        }
        // The event's matrices and window feed the standard uniforms before apply uploads them.
        // Only CHUNK_OFFSET changes per mesh afterwards.
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS,
                e.getModelViewMatrix(), e.getProjectionMatrix(), mc.getWindow());
        shader.apply();
        Uniform offset = shader.CHUNK_OFFSET;
        for (Map.Entry<TrackSegment, Mesh> en : visible) {
            Mesh m = en.getValue();
            // The offset is origin minus camera, so each mesh's local vertices land at their world
            // position relative to the view.
            if (offset != null) {
                offset.set((float) (m.origin.x - cam.x),
                        (float) (m.origin.y - cam.y),
                        (float) (m.origin.z - cam.z));
                offset.upload();
            }
            // A buffer that was never uploaded has no format and cannot be drawn.
            if (m.vbo.getFormat() == null) {
                continue;
            }
            m.vbo.bind();
            m.vbo.draw();
        }
        // The offset is set back to zero after the loop, so the shader does not keep the last
        // mesh's translation.
        if (offset != null) {
            offset.set(0f, 0f, 0f);
        }
        shader.clear();
        VertexBuffer.unbind();
        rt.clearRenderState();
    }

    /**
     * Distance from the camera to the nearest point of the segment's bounding box, 0 when the
     * camera is inside. Example: box x 0..10 with cam.x = 15 gives dx = max(0, max(-15, 5)) = 5.
     */
    private static double dist(final TrackSegment s, final Vec3 cam) {
        net.minecraft.world.phys.AABB b = s.bounds();
        double dx = Math.max(0, Math.max(b.minX - cam.x, cam.x - b.maxX));
        double dy = Math.max(0, Math.max(b.minY - cam.y, cam.y - b.maxY));
        double dz = Math.max(0, Math.max(b.minZ - cam.z, cam.z - b.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Recomputes the preview from the held item on each call. The segments and start are cleared
     * first, so any early return leaves no outline or arrow. ghostMesh and ghostFill are kept
     * unless a branch clears them. A TrackPieceItem in the main hand takes priority; a planner is
     * searched in the main hand and then the off hand.
     */
    public static void tickPreview() {
        Minecraft mc = Minecraft.getInstance();
        ghost = null;
        ghostMore.clear();
        ghostStart = null;
        ghostCursor = null;
        if (mc.player == null || mc.level == null) {
            return;
        }
        ItemStack stack = mc.player.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND);
        if (stack.getItem() instanceof TrackPieceItem piece) {
            tickPiece(mc, piece);
            return;
        }
        if (!(stack.getItem() instanceof TrackPlannerItem)) {
            stack = mc.player.getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND);
            if (!(stack.getItem() instanceof TrackPlannerItem)) {
                ghostMesh = null;
                ghostFill = null;
                ghostKey = "";
                return;
            }
        }
        // même visée lointaine que le traceur, pas la hitbox du terrain proche
        net.minecraft.world.phys.Vec3 cursor = TrackPlannerItem.farGround(mc.player);
        ghostCursor = cursor;
        // Until game time reaches clientQuietUntil, no overlay message is written, but the preview
        // state still updates.
        boolean quiet = mc.level.getGameTime() < TrackPlannerItem.clientQuietUntil;
        final boolean fill = TrackPlannerItem.fillEnabled(stack);
        // The § codes are Minecraft text colours: §8 dark gray, §b aqua, §6 gold, §c red, §a
        // green, §7 gray, §e yellow.
        String fillTxt = fill ? "" : "  \u00a78(remblai off)";
        TrackPlanner.Anchor start = TrackPlannerItem.startOf(stack);
        ghostStart = start;
        boolean dbl = TrackPlannerItem.doubleMode(stack);
        if (dbl) {
            fillTxt += "  \u00a7b[voie double]";
        }
        // Double mode with no start yet: pairStart on VIEW gives the axis between the two future
        // tracks, and only that anchor is shown as the start arrow.
        if (start == null && dbl) {
            if (cursor != null) {
                TrackPlanner.PairAnchor pa = TrackPlanner.pairStart(
                        ClientTrackNet.VIEW, cursor, mc.player.getYRot());
                ghostStart = pa.axis();
                // hors créatif, avec travaux requis : le tracé est pour le train de travaux
                boolean planOnly = !mc.player.getAbilities().instabuild && ClientTrackNet.workRequired;
                if (!quiet) {
                    mc.gui.setOverlayMessage(Component.literal(
                            "Clic droit : d\u00e9part de la voie double (axe entre les deux voies)"
                                    + (planOnly ? "  \u00a76(trac\u00e9 pour le train de travaux)" : "")
                                    + fillTxt), false);
                }
            }
            return;
        }
        if (start == null) {
            if (cursor != null) {
                // A branch on an existing network track takes priority. Otherwise start() on VIEW
                // may snap to the end of an existing track, and an anchor more than 0.001 blocks
                // from the cursor (squared 1e-6) is reported as extending that track.
                TrackPlanner.Anchor side = TrackPlanner.sideStart(
                        ClientTrackNet.NET, cursor, mc.player.getYRot());
                TrackPlanner.Anchor a = side != null ? side
                        : TrackPlanner.start(ClientTrackNet.VIEW, cursor, mc.player.getYRot());
                ghostStart = a;
                boolean snapped = a.pos().distanceToSqr(cursor) > 1.0e-6;
                // hors créatif, avec travaux requis : le tracé est pour le train de travaux
                boolean planOnly = !mc.player.getAbilities().instabuild && ClientTrackNet.workRequired;
                if (!quiet) {
                    mc.gui.setOverlayMessage(Component.literal((side != null
                            ? "Clic droit : embranchement ici (aiguillage, dans le sens du regard)"
                            : snapped
                            ? "Clic droit : prolonger cette voie"
                            : "Clic droit : point de d\u00e9part de la voie")
                            + (planOnly ? "  \u00a76(trac\u00e9 pour le train de travaux"
                            + " \u2014 sneak + clic sur un trac\u00e9 : le supprimer)" : "")
                            + fillTxt), false);
                }
            }
            return;
        }
        // A start is stored but nothing is aimed at, so only the hint is shown and no segment is
        // planned.
        if (cursor == null) {
            if (!quiet) {
                mc.gui.setOverlayMessage(Component.literal(
                        "Vise le sol pour l'arriv\u00e9e \u2014 sneak + clic dans le vide : annuler"), false);
            }
            return;
        }
        // A switch at the far end is only searched in single-track mode.
        TrackPlanner.Endpoint sideEnd = dbl ? null
                : TrackPlanner.sideEnd(ClientTrackNet.NET, cursor, start);
        TrackPlanner.Plan plan = dbl
                ? TrackPlanner.planDouble(ClientTrackNet.VIEW,
                new TrackPlanner.PairAnchor(start, TrackPlannerItem.halfOf(stack)),
                cursor, mc.player.getYRot(), mc.player.isShiftKeyDown(), ClientTrackNet.limits)
                : TrackPlanner.planRail(ClientTrackNet.VIEW, start, cursor,
                mc.player.getYRot(), mc.player.isShiftKeyDown(), ClientTrackNet.limits, sideEnd);
        ghost = plan.segment();
        // pair splits the axis segment into two parallel tracks, half the spacing from it on each
        // side. The first replaces ghost and the second goes to ghostMore. For a multi-part single
        // plan, the parts after the first are added instead.
        if (dbl && ghost != null) {
            TrackSegment[] two = TrackPlanner.pair(ghost, TrackPlannerItem.halfOf(stack));
            ghost = two[0];
            ghostMore.add(two[1]);
        } else if (plan.parts().size() > 1) {
            ghostMore.addAll(plan.parts().subList(1, plan.parts().size()));
        }
        ghostOk = plan.ok();
        buildGhost(mc, fill);
        // obstacle du remblai : perçable s'il se casse et n'est ni une voie ni un lit de voie
        BlockPos obst = plan.ok() && ghostFill != null && !ghostFill.ok()
                ? ghostFill.obstacle() : null;
        boolean boreable = false;
        net.minecraft.world.level.block.state.BlockState obstState = obst == null
                ? null : mc.level.getBlockState(obst);
        // A block can be bored when it has no block entity, can be broken (destroy speed not
        // negative) and is neither a track bed nor a track block.
        if (obstState != null && !obstState.hasBlockEntity()
                && obstState.getDestroySpeed(mc.level, obst) >= 0f
                && !(obstState.getBlock() instanceof fr.beltavan.rail.block.TrackBedBlock)
                && !(obstState.getBlock() instanceof fr.beltavan.rail.block.TrackBlock)) {
            boreable = true;
        }
        final String msg;
        // An unboreable obstacle makes the preview red and names the block and its position.
        if (obst != null && !boreable) {
            ghostOk = false;
            msg = "\u00a7c\u2716 Obstacle : " + obstState.getBlock().getName().getString()
                    + " en " + obst.getX() + " " + obst.getY() + " " + obst.getZ();
        } else if (obst != null) {
            boolean creative = mc.player.getAbilities().instabuild;
            msg = (dbl
                    ? "\u00a76\u26cf Tunnel \u00e0 voie double (un grand tube)  \u00a7a"
                    : "\u00a76\u26cf Tunnel  \u00a7a") + TrackPlanner.describe(plan)
                    + "  \u00a77| " + (creative ? "\u00a7bcreus\u00e9 tout de suite"
                    : "\u00a76trac\u00e9 pour un train tunnelier"
                    + " (tunnelier en t\u00eate, voussoirs + voies dans les wagons)") + fillTxt;
        } else if (plan.ok()) {
            boolean creative = mc.player.getAbilities().instabuild;
            // hors créatif, avec travaux requis : tracé à construire, rien n'est exigé
            boolean planOnly = !creative && ClientTrackNet.workRequired;
            int cost = 0;
            // Each part needs one track item per started 2 blocks. Example: parts of 7.3 and 4.0
            // blocks cost 4 + 2 = 6, and double mode doubles that to 12.
            for (TrackSegment part : plan.parts()) {
                cost += (int) Math.ceil(part.length() / 2.0);
            }
            cost *= dbl ? 2 : 1;
            int nFill = ghostFill == null ? 0 : ghostFill.fill().size();
            int bridges = ghostFill == null ? 0 : ghostFill.bridgeColumns();
            StringBuilder sb = new StringBuilder("\u00a7a" + TrackPlanner.describe(plan));
            if (plan.radius() < 102.00000000000001) {
                sb.append("  \u00a7e(virage serr\u00e9)");
            }
            if (planOnly) {
                sb.append("  \u00a76| trac\u00e9 \u00e0 construire : ").append(cost).append(" voies");
            } else if (!creative) {
                // Outside creative, without a work requirement, the inventory is counted. A
                // shortfall turns the count red and the preview invalid.
                int have = mc.player.getInventory()
                        .countItem(ModBlocks.TRACK_ITEM.get());
                sb.append(have >= cost ? "  \u00a77| " : "  \u00a7c| ").append(cost).append(" voie(s)");
                if (have < cost) {
                    ghostOk = false;
                }
            }
            if (nFill > 0) {
                String name = ghostMat.getBlock().getName().getString();
                // en créatif ou en tracé à construire, le remblai n'est pas exigé
                boolean enough = creative || planOnly || mc.player.getInventory()
                        .countItem(ghostMat.getBlock().asItem()) >= nFill;
                if (!enough) {
                    ghostOk = false;
                }
                sb.append(enough ? "  \u00a77| remblai " : "  \u00a7c| remblai ")
                        .append(nFill).append(" ").append(name);
            }
            if (bridges > 0) {
                sb.append("  \u00a7e| pont (").append(bridges).append(" col.)");
            }
            // A snapped end is labelled as a switch when it came from sideEnd, and otherwise as a
            // join.
            if (sideEnd != null && plan.snappedEnd()) {
                sb.append("  \u00a7b\u21e2 aiguillage");
            } else if (plan.snappedEnd()) {
                sb.append("  \u00a7b\u21e2 raccord");
            }
            sb.append(fillTxt);
            msg = sb.toString();
        } else {
            msg = "\u00a7c\u2716 " + plan.error();
        }
        if (!quiet) {
            mc.gui.setOverlayMessage(Component.literal(msg), false);
        }
    }

    /**
     * Construit le mesh fantôme + la simulation de remblai, mis en cache tant
     * que la clé ne change pas (recalcul au plus toutes les 20 ticks sinon).
     */
    private static void buildGhost(final Minecraft mc, final boolean fill) {
        // With no segment, the mesh, fill and key are all cleared so renderPreview draws only the
        // start arrow.
        if (ghost == null) {
            ghostMesh = null;
            ghostFill = null;
            ghostKey = "";
            return;
        }
        // The material is chosen for the player within the server's fill-block limit, and it is
        // part of the key, so a change of material rebuilds.
        var mat = TrackFill.material(mc.player, ClientTrackNet.limits.fillBlock());
        StringBuilder kb = new StringBuilder(key(ghost, fill, mat));
        // Only the end points of extra parts enter the key, next to the full control points of the
        // main segment.
        for (TrackSegment g : ghostMore) {
            kb.append("|+").append(g.p0).append(g.p3);
        }
        String k = kb.toString();
        long now = mc.level.getGameTime();
        // With the same key the cached result is reused for up to 20 ticks. After that it is
        // recomputed anyway, so changes in the world show up in the fill even when the aim is
        // still.
        if (k.equals(ghostKey) && now - ghostComputed <= 20) {
            return;
        }
        ghostKey = k;
        ghostComputed = now;
        ghostMat = mat;
        ghostOrigin = new net.minecraft.world.phys.Vec3(
                Math.floor(ghost.p0.x), Math.floor(ghost.p0.y), Math.floor(ghost.p0.z));
        MeshBuilder mb = new MeshBuilder();
        // The fill texture is taken from the material's registry id, so the preview shows the
        // block that will really be placed.
        TrackMesh.Tex tx = tex(net.minecraft.core.registries.BuiltInRegistries
                .BLOCK.getKey(mat.getBlock()).toString());
        TrackMesh.build(mb, ghost, ghostOrigin, tx, false);
        // voie double / tracé en plusieurs parties : tout dans le même mesh
        for (TrackSegment g2 : ghostMore) {
            TrackMesh.build(mb, g2, ghostOrigin, tx, false);
        }
        ghostMesh = mb.build();
        ClientLevel lvl = mc.level;
        // Fill is simulated only when enabled and maxFill is above zero. The predicate passed in
        // tests whether the client has the chunk at each position.
        ghostFill = TrackFill.compute(lvl, ghost, ClientTrackNet.NET,
                fill && ClientTrackNet.limits.maxFill() > 0,
                ClientTrackNet.limits.maxFill(), pos -> lvl.hasChunkAt(pos));
        // cumul du remblai de toutes les parties
        for (TrackSegment g2 : ghostMore) {
            TrackFill.Result r2 = TrackFill.compute(lvl, g2, ClientTrackNet.NET,
                    fill && ClientTrackNet.limits.maxFill() > 0,
                    ClientTrackNet.limits.maxFill(), pos -> lvl.hasChunkAt(pos));
            // Merging per part: later beds overwrite earlier ones at the same position, fill
            // positions are added only if not yet present, bridge columns are summed, and the
            // first obstacle found is kept.
            java.util.LinkedHashMap<net.minecraft.core.BlockPos, Integer> beds =
                    new java.util.LinkedHashMap<>(ghostFill.beds());
            beds.putAll(r2.beds());
            java.util.ArrayList<net.minecraft.core.BlockPos> fl =
                    new java.util.ArrayList<>(ghostFill.fill());
            for (net.minecraft.core.BlockPos b : r2.fill()) {
                if (!fl.contains(b)) {
                    fl.add(b);
                }
            }
            ghostFill = new TrackFill.Result(beds, fl,
                    ghostFill.bridgeColumns() + r2.bridgeColumns(),
                    ghostFill.obstacle() != null ? ghostFill.obstacle() : r2.obstacle());
        }
        // A fresh set of packed positions lets fillCube test neighbours in constant time.
        ghostFillSet = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        for (net.minecraft.core.BlockPos b : ghostFill.fill()) {
            ghostFillSet.add(b.asLong());
        }
    }

    /**
     * Preview for a fixed-length straight piece: it needs a block hit, plans from the ground at
     * that face, always simulates fill, and compares the plan's start to the hit ground to tell
     * whether it extends a track.
     */
    private static void tickPiece(final Minecraft mc, final fr.beltavan.rail.item.TrackPieceItem piece) {
        if (!(mc.hitResult instanceof net.minecraft.world.phys.BlockHitResult bh)
                || bh.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
            // Without a block hit the preview mesh is cleared, so only the hint is shown.
            ghostMesh = null;
            ghostFill = null;
            ghostKey = "";
            if (mc.level.getGameTime() >= TrackPlannerItem.clientQuietUntil) {
                mc.gui.setOverlayMessage(Component.literal(String.format(
                        "Voie droite %.0f m : vise le sol ou un bout de voie", piece.length)), false);
            }
            return;
        }
        net.minecraft.world.phys.Vec3 g = TrackPlannerItem.groundOf(
                mc.level, bh.getBlockPos(), bh.getDirection());
        ClientLevel lvl = mc.level;
        TrackPlanner.Plan plan = TrackPieceItem.plan(ClientTrackNet.VIEW, g,
                mc.player.getYRot(), piece.length, ClientTrackNet.limits,
                (x, z) -> TrackPieceItem.groundTop(lvl, x, z));
        // start() may snap to an existing track end. The message below compares it with g to say
        // whether the piece extends a track.
        ghostStart = TrackPlanner.start(ClientTrackNet.VIEW, g, mc.player.getYRot());
        ghost = plan.segment();
        ghostOk = plan.ok();
        buildGhost(mc, true);
        // During the quiet period the preview is still built, but the message is not written.
        if (mc.level.getGameTime() < TrackPlannerItem.clientQuietUntil) {
            return;
        }
        boolean creative = mc.player.getAbilities().instabuild;
        final String msg;
        if (!plan.ok()) {
            msg = "\u00a7c\u2716 " + plan.error();
        } else if (ghostFill != null && !ghostFill.ok()) {
            ghostOk = false;
            BlockPos o = ghostFill.obstacle();
            msg = "\u00a7c\u2716 Obstacle : " + mc.level.getBlockState(o).getBlock()
                    .getName().getString() + " en " + o.getX() + " " + o.getY() + " " + o.getZ();
        } else {
            StringBuilder sb = new StringBuilder("\u00a7aVoie droite : "
                    + TrackPlanner.describe(plan.segment()) + "  \u00a77| clic droit : poser");
            int nFill = ghostFill == null ? 0 : ghostFill.fill().size();
            if (nFill > 0) {
                // The only exemption from fill blocks here is creative mode.
                boolean enough = creative
                        || mc.player.getInventory().countItem(ghostMat.getBlock().asItem()) >= nFill;
                if (!enough) {
                    ghostOk = false;
                }
                sb.append(enough ? "  \u00a77| remblai " : "  \u00a7c| remblai ")
                        .append(nFill).append(" ").append(ghostMat.getBlock().getName().getString());
            }
            if (ghostFill != null && ghostFill.bridgeColumns() > 0) {
                sb.append("  \u00a7e| pont");
            }
            if (plan.snappedEnd()) {
                sb.append("  \u00a7b\u21e2 raccord");
            }
            net.minecraft.world.phys.Vec3 a = ghostStart.pos();
            if (a.distanceToSqr(g) > 1.0e-6) {
                sb.append("  \u00a7b(prolonge la voie)");
            }
            msg = sb.toString();
        }
        mc.gui.setOverlayMessage(Component.literal(msg), false);
    }

    /**
     * Aperçu de la future voie : mesh fantôme (ghostMesh, local) teinté et
     * translucide, blocs de remblai, traits le long des deux rails, contour de
     * l'obstacle et flèche de départ. Rouge si invalide.
     */
    private static void renderPreview(final RenderLevelStageEvent e) {
        // Draws the tinted ghost mesh and fill cubes as one translucent batch, then in a lines
        // batch the two rail outlines for every segment, the obstacle box and the start arrow.
        // Green tints mean ghostOk, red means invalid.
        if (ghostStart == null && ghost == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = e.getCamera().getPosition();
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                mc.renderBuffers().bufferSource();
        PoseStack ps = new PoseStack();
        PoseStack.Pose pose = ps.last();
        // 1) fantôme texturé : le mesh des vraies voies, teinté + translucide
        if (ghost != null && ghostMesh != null) {
            net.minecraft.client.renderer.RenderType rt =
                    net.minecraft.client.renderer.RenderType.entityTranslucent(
                            net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
            VertexConsumer vc = buffers.getBuffer(rt);
            float tr = ghostOk ? 0.8f : 1.0f;
            float tg = ghostOk ? 1.0f : 0.4f;
            float tb = ghostOk ? 0.85f : 0.4f;
            float ta = 0.62f;
            // The same camera-relative origin applies to every vertex, including those of
            // ghostMore, since they share ghostOrigin.
            net.minecraft.world.phys.Vec3 o = ghostOrigin.subtract(cam);
            float[] d = ghostMesh;
            for (int i = 0; i < d.length; i += 8) {
                float nx = d[i + 5], ny = d[i + 6], nz = d[i + 7];
                float sh = ny * ny * (ny > 0 ? 1f : 0.5f) + nz * nz * 0.8f + nx * nx * 0.6f;
                vc.addVertex(pose, (float) (o.x + d[i]), (float) (o.y + d[i + 1]),
                                (float) (o.z + d[i + 2]))
                        .setColor(tr * sh, tg * sh, tb * sh, ta)
                        .setUv(d[i + 3], d[i + 4])
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(15 << 4 | 15 << 20)
                        .setNormal(pose, nx, ny, nz);
            }
            // remblai : blocs entiers texturés et teintés
            if (ghostFill != null && !ghostFill.fill().isEmpty() && ghostMat != null) {
                var sp = mc.getBlockRenderer().getBlockModel(ghostMat).getParticleIcon();
                float fr = ghostOk ? 0.85f : 1.0f, fg = ghostOk ? 0.95f : 0.5f,
                        fb = ghostOk ? 1.0f : 0.5f;
                for (BlockPos b : ghostFill.fill()) {
                    fillCube(vc, pose, b, cam, sp, fr, fg, fb, 0.45f);
                }
            }
            buffers.endBatch(rt);
        }
        // 2) cotes : traits teintés (vert/rouge) aux deux rails + départ
        VertexConsumer vc = buffers.getBuffer(net.minecraft.client.renderer.RenderType.lines());
        if (ghost != null) {
            float r = ghostOk ? 0.25f : 1.0f, g = ghostOk ? 1.0f : 0.2f,
                    b = ghostOk ? 0.35f : 0.2f;
            java.util.List<TrackSegment> all = new java.util.ArrayList<>();
            all.add(ghost);
            all.addAll(ghostMore);
            for (TrackSegment gs : all) {
                double len = gs.length();
                // At least 2 intervals, about one per half block. Example: 3.2 blocks gives
                // ceil(6.4) = 7 intervals, so 8 points per rail.
                int n = Math.max(2, (int) Math.ceil(len / 0.5));
                for (int side : new int[]{-1, 1}) {
                    net.minecraft.world.phys.Vec3 prev = null;
                    for (int i = 0; i <= n; i++) {
                        // Each rail outline is offset 0.7534 blocks to one side of the centre
                        // line.
                        net.minecraft.world.phys.Vec3 p = railPoint(gs, len * i / n,
                                side * 0.7534, cam);
                        if (prev != null) {
                            line(vc, pose, prev, p, r, g, b, 1f);
                        }
                        prev = p;
                    }
                }
            }
            // obstacle qui stoppe la pose : contour rouge du bloc
            if (ghostFill != null && ghostFill.obstacle() != null) {
                // The obstacle box is drawn whenever the merged fill reports one, even for a
                // boreable block.
                box(vc, pose, ghostFill.obstacle(), cam, 1.0f, 0.1f, 0.1f);
            }
        }
        if (ghostStart != null) {
            // The arrow sits 0.4 above the start: a 1.5 post, a 2.5-long shaft along dir, and two
            // barbs from the tip back to 0.75 of the shaft, offset sideways by a quarter of the
            // shaft (0.625).
            net.minecraft.world.phys.Vec3 p = ghostStart.pos().subtract(cam).add(0, 0.4, 0);
            net.minecraft.world.phys.Vec3 d = ghostStart.dir().scale(2.5);
            line(vc, pose, p, p.add(0, 1.5, 0), 1.0f, 0.85f, 0.2f, 1f);
            line(vc, pose, p, p.add(d), 1.0f, 0.85f, 0.2f, 1f);
            net.minecraft.world.phys.Vec3 side = new net.minecraft.world.phys.Vec3(-d.z, 0, d.x)
                    .scale(0.25);
            line(vc, pose, p.add(d), p.add(d.scale(0.75)).add(side), 1.0f, 0.85f, 0.2f, 1f);
            line(vc, pose, p.add(d), p.add(d.scale(0.75)).subtract(side), 1.0f, 0.85f, 0.2f, 1f);
        }
        buffers.endBatch(net.minecraft.client.renderer.RenderType.lines());
    }

    /** Bloc plein texturé teinté ; les faces contre un autre bloc de remblai sont omises. */
    private static void fillCube(final VertexConsumer vc, final PoseStack.Pose pose,
                                 final BlockPos b, final Vec3 cam,
                                 final net.minecraft.client.renderer.texture.TextureAtlasSprite sp,
                                 final float r, final float g, final float bl, final float a) {
        // retrait de 2 mm de chaque côté : pas de z-fight
        float x0 = (float) (b.getX() - cam.x) + 0.002f, x1 = x0 + 0.996f;
        float y0 = (float) (b.getY() - cam.y) + 0.002f,
                y1 = y0 + 0.996f;
        float z0 = (float) (b.getZ() - cam.z) + 0.002f, z1 = z0 + 0.996f;
        final float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        for (var dir : net.minecraft.core.Direction.values()) {
            // face cachée si le voisin est aussi du remblai
            if (ghostFillSet.contains(b.relative(dir).asLong())) {
                continue;
            }
            // Same per-direction factors as the vertex shading in build, so the fill looks lit
            // like the track.
            float sh = switch (dir) {
                case UP -> 1.0f;
                case DOWN -> 0.5f;
                case NORTH, SOUTH -> 0.8f;
                default -> 0.6f;
            };
            // Each face lists its four corners in a fixed winding order, matched by the uv corners
            // below.
            float[][] q = switch (dir) {
                case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                case DOWN -> new float[][]{{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
                case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
            };
            // The whole sprite is stretched over every face.
            float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            for (int k = 0; k < 4; k++) {
                vc.addVertex(pose, q[k][0], q[k][1], q[k][2])
                        .setColor(r * sh, g * sh, bl * sh, a)
                        .setUv(uv[k][0], uv[k][1])
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(15 << 4 | 15 << 20)
                        .setNormal(pose, dir.getStepX(), dir.getStepY(), dir.getStepZ());
            }
        }
    }

    /** Wireframe d'un bloc (obstacle qui stoppe la pose). */
    private static void box(final VertexConsumer vc, final PoseStack.Pose pose,
                            final BlockPos b, final Vec3 cam, final float r,
                            final float g, final float bl) {
        // Draws the 12 edges as three groups of four parallel lines, one group per axis.
        Vec3 o = Vec3.atLowerCornerOf(b).subtract(cam);
        double[] xs = {0, 1};
        for (double y : xs) {
            for (double z : xs) {
                line(vc, pose, o.add(0, y, z), o.add(1, y, z), r, g, bl, 1f);
            }
        }
        for (double x : xs) {
            for (double z : xs) {
                line(vc, pose, o.add(x, 0, z), o.add(x, 1, z), r, g, bl, 1f);
            }
        }
        for (double x : xs) {
            for (double y : xs) {
                line(vc, pose, o.add(x, y, 0), o.add(x, y, 1), r, g, bl, 1f);
            }
        }
    }

    /** Point du rail décalé latéralement de `lat`, relevé de 0.4, en coordonnées de vue. */
    private static net.minecraft.world.phys.Vec3 railPoint(final TrackSegment s, final double at,
            final double lat, final net.minecraft.world.phys.Vec3 cam) {
        // The side direction is the tangent turned a quarter turn in the horizontal plane. A
        // vertical or zero tangent falls back to +X, so normalize never divides by zero.
        net.minecraft.world.phys.Vec3 p = s.posAt(at), t = s.tangentAt(at);
        net.minecraft.world.phys.Vec3 n = new net.minecraft.world.phys.Vec3(-t.z, 0, t.x);
        n = n.lengthSqr() < 1.0e-9 ? new net.minecraft.world.phys.Vec3(1, 0, 0) : n.normalize();
        return p.add(n.scale(lat)).add(0, 0.4, 0).subtract(cam);
    }

    private static void line(final VertexConsumer vc, final PoseStack.Pose pose,
            final net.minecraft.world.phys.Vec3 a, final net.minecraft.world.phys.Vec3 b,
            final float r, final float g, final float bl, final float al) {
        net.minecraft.world.phys.Vec3 d = b.subtract(a);
        // Zero-length lines are skipped, because their direction cannot be normalised.
        if (d.lengthSqr() < 1.0e-10) {
            return;
        }
        // The lines render type takes the unit direction from each vertex's normal to orient the
        // line, so both ends carry the same direction.
        d = d.normalize();
        vc.addVertex(pose, (float) a.x, (float) a.y, (float) a.z)
                .setColor(r, g, bl, al).setNormal(pose, (float) d.x, (float) d.y, (float) d.z);
        vc.addVertex(pose, (float) b.x, (float) b.y, (float) b.z)
                .setColor(r, g, bl, al).setNormal(pose, (float) d.x, (float) d.y, (float) d.z);
    }
}
