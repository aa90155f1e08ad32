/*
 * Builds and draws client-side road decal meshes: asphalt, gravel, shoulder, grass and paint
 * polygons, plus a motorway guardrail, each laid just above the real terrain and stored in a
 * static vertex buffer. render runs on each level stage event but only acts at the after-cutout
 * stage and only when marking blocks are switched off. Each frame it builds at most one mesh,
 * giving missing junctions first claim, then roads and started plans, and frees meshes that are
 * too far away or gone from ClientRoads. It then draws the visible meshes with the cutout-mipped
 * shader, offsetting each by its origin minus the camera. Two static maps own the buffers, one
 * keyed by road id and one by junction key; build and buildJunction fill them through emit, using
 * height callbacks that check the actual blocks.
 */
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
import fr.beltavan.rail.RailConfig;
import fr.beltavan.rail.block.RoadLineBlock;
import fr.beltavan.rail.core.RoadDecals;
import fr.beltavan.rail.core.RoadJunctions;
import fr.beltavan.rail.core.RoadLayout;
import fr.beltavan.rail.core.RoadPlan;
import fr.beltavan.rail.core.RoadType;
import fr.beltavan.rail.core.TrackSegment;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.server.RoadWorks;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Overlay « peinture » des routes : maillages de décalques posés juste au-dessus du relief réel,
 * construits côté client et dessinés à l'étape cutout.
 */
public final class RoadOverlay {
    private RoadOverlay() {
    }

    /**
     * vbo holds vertices relative to origin; built is the game tick of construction, used for
     * relight ageing; done is the arc length the mesh covers (0 for junctions), compared with the
     * requested range to detect a plan that has grown.
     */
    private record Mesh(VertexBuffer vbo, Vec3 origin, long built, double done, AABB box) {
    }

    /**
     * Meshes between DRAW_RANGE and DROP_RANGE are kept but not drawn, so a camera hovering near
     * one boundary does not cause a free-and-rebuild cycle.
     */
    private static final double DRAW_RANGE = 192.0;
    private static final double DROP_RANGE = 256.0;
    /**
     * Light is baked into vertices, so meshes within 64 blocks are rebuilt once older than 100
     * ticks (5 seconds at 20 ticks per second) to pick up light changes.
     */
    private static final double RELIGHT_RANGE = 64.0;
    private static final int BUILDS_PER_FRAME = 1;
    private static final int RELIGHT_TICKS = 100;

    /**
     * Keyed by RoadPlan id, so a built road and a plan sharing an id share one slot, and identical
     * ranges are recognised by done.
     */
    private static final Map<Integer, Mesh> MESHES = new HashMap<>();
    private static final Map<String, Mesh> JMESHES = new HashMap<>();

    /**
     * The values are copied before clearing so the deferred call still holds the buffers; deletion
     * runs later through RenderSystem.recordRenderCall, while removal from the map takes effect
     * immediately.
     */
    public static void dropJunctions() {
        List<Mesh> all = new ArrayList<>(JMESHES.values());
        JMESHES.clear();
        RenderSystem.recordRenderCall(() -> all.forEach(m -> m.vbo.close()));
    }

    public static void drop(int id) {
        Mesh m = MESHES.remove(id);
        if (m != null) RenderSystem.recordRenderCall(m.vbo::close);
    }

    public static void dropAll() {
        dropJunctions();
        List<Mesh> all = new ArrayList<>(MESHES.values());
        MESHES.clear();
        RenderSystem.recordRenderCall(() -> all.forEach(m -> m.vbo.close()));
    }

    /**
     * The overlay is the alternative to marking blocks; any Throwable from reading the config
     * counts as enabled.
     */
    private static boolean enabled() {
        try {
            return !RailConfig.ROAD_MARKING_BLOCKS.get();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Returns the atlas rectangle as u0, v0, u1, v1; emit maps block-local offsets in 0..1 onto
     * this range.
     */
    private static float[] sprite(TextureAtlasSprite s) {
        return new float[] { s.getU0(), s.getV0(), s.getU1(), s.getV1() };
    }

    private static float[] blockSprite(BlockState st) {
        return sprite(Minecraft.getInstance().getBlockRenderer().getBlockModel(st).getParticleIcon());
    }

    private static float[] atlas(ResourceLocation id) {
        return sprite(Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id));
    }

    /**
     * Renvoie y si le bloc sous y porte une surface de collision à cette hauteur (à 0,05 près), que
     * l'espace au-dessus est dégagé et que le bloc convient à la classe de décalque ; sinon NaN.
     */
    private static double check(ClientLevel level, int x, int z, double y, int kind, Block shoulder,
                                Block surface, BlockPos.MutableBlockPos mp) {
        // Picks the block whose top should sit at y; the epsilon keeps an integer height from
        // selecting the block above it. Example: y = 65.0 gives ceil(64.999999) - 1 = 64, and a
        // slab top y = 64.5 gives ceil(64.499999) - 1 = 64.
        int by = (int) Math.ceil(y - 1e-6) - 1;
        BlockState st = level.getBlockState(mp.set(x, by, z));
        if (st.isAir()) return Double.NaN;
        VoxelShape sh = st.getCollisionShape(level, mp);
        // The collision top must match y within 0.05, so a decal never floats over a gap or sinks
        // into a taller block.
        if (sh.isEmpty() || Math.abs(by + sh.max(Direction.Axis.Y) - y) > 0.05) return Double.NaN;
        BlockState up = level.getBlockState(mp.set(x, by + 1, z));
        // A solid-rendering block directly above would hide the decal, so the column is rejected.
        if (!up.isAir() && up.isSolidRender(level, mp)) return Double.NaN;
        Block b = st.getBlock();
        // Classes other than 2 and 3 (asphalt, gravel, paint) accept any block that passes the
        // shape and clearance tests.
        boolean natural = b == Blocks.GRASS_BLOCK || b == Blocks.DIRT || b == Blocks.COARSE_DIRT
            || b == Blocks.PODZOL || b == shoulder;
        // Herbe (classe 3) : uniquement sur un bloc d'herbe ou le bloc d'accotement.
        if (kind == 3 && b != Blocks.GRASS_BLOCK && b != shoulder) return Double.NaN;
        // Accotement (classe 2) : terrain naturel, revêtement, dalle ou bloc de ligne.
        if (kind == 2
            && !natural && b != surface && !(st.getBlock() instanceof SlabBlock) && !(b instanceof RoadLineBlock))
            return Double.NaN;
        return y;
    }

    /**
     * Returns a mesh for the segment range [from, to]; now is stored as its build tick.
     */
    private static Mesh build(ClientLevel level, RoadPlan r, double from, double to, long now) {
        TrackSegment s = r.seg;
        RoadType type = r.type;
        // Le tracé est recalculé sur un terrain supposé entièrement solide.
        RoadLayout.Terrain solid = new RoadLayout.Terrain() {
            @Override public RoadLayout.Kind kind(int x, int y, int z) { return RoadLayout.Kind.SOLID; }
            @Override public boolean loaded(int x, int z) { return true; }
        };
        // Hauteurs par colonne : chaussée (sommet) et accotement (base), issues de RoadLayout.
        Long2DoubleOpenHashMap road = new Long2DoubleOpenHashMap();
        Long2DoubleOpenHashMap side = new Long2DoubleOpenHashMap();
        for (RoadLayout.Column c : RoadLayout.compute(solid, s, type,
                RoadLayout.Params.DEFAULT.withSteps(r.steps)).cols()) {
            long k = BlockPos.asLong(c.x(), 0, c.z());
            if (c.shoulder()) side.put(k, c.base());
            else road.put(k, c.topY());
        }
        // Both blocks fall back together if reading the surface or the configured shoulder throws;
        // an unknown or air shoulder also falls back to coarse dirt.
        Block shoulder, surface;
        try {
            shoulder = surface = RoadWorks.surface(type, 0, false, false).getBlock();
            shoulder = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(
                RailConfig.ROAD_SHOULDER.get()));
        } catch (Throwable t) {
            surface = Blocks.BLACK_CONCRETE;
            shoulder = Blocks.COARSE_DIRT;
        }
        if (shoulder == null || shoulder == Blocks.AIR) shoulder = Blocks.COARSE_DIRT;
        final Block sh = shoulder, sf = surface;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        RoadDecals.Heights heights = (x, z, cls) -> {
            long k = BlockPos.asLong(x, 0, z);
            double y;
            // Accotement et herbe suivent la base de l'accotement, à défaut le bloc de la chaussée,
            // à défaut la hauteur quantifiée du point le plus proche du tracé.
            if (cls == 2 || cls == 3) {
                // Pavement heights are floored for these classes; for example, a road top of 64.5
                // gives 64.
                y = side.containsKey(k) ? side.get(k) : road.containsKey(k) ? Math.floor(road.get(k)) : Double.NaN;
                if (Double.isNaN(y)) {
                    // nr[0] is used as the abscissa along the segment, so the fallback height is
                    // the quantized track height at the nearest point, floored.
                    double[] nr = s.nearest(new Vec3(x + 0.5, s.p0.y, z + 0.5));
                    y = Math.floor(RoadLayout.quantize(s.posAt(nr[0]).y, r.steps));
                }
            } else {
                y = road.containsKey(k) ? road.get(k) : side.containsKey(k) ? side.get(k) : Double.NaN;
                if (Double.isNaN(y)) return Double.NaN;
            }
            return check(level, x, z, y, cls, sh, sf, mp);
        };
        // Les jonctions ne sont prises en compte que pour une route achevée.
        boolean built = ClientRoads.ROADS.get(r.id()) == r;
        List<RoadDecals.Poly> polys = RoadDecals.build(s, type, from, to, r.phase, r.yellow, heights,
            r.id(), built ? ClientRoads.junctionsOf(r.id()) : List.of());
        // Vertices are stored relative to this floored point to keep float coordinates small;
        // render restores the position through the chunk offset.
        Vec3 origin = new Vec3(Math.floor(s.p0.x), Math.floor(s.p0.y), Math.floor(s.p0.z));

        // A fan polygon with n vertices gives n - 2 triangles, each emitted as one degenerate
        // quad.
        int quads = 0;
        for (RoadDecals.Poly p : polys) quads += p.xs().length - 2;
        // Autoroute : réserve de 8 quads par tronçon de 0,5 bloc pour la glissière.
        if (type.style == RoadType.Style.MOTORWAY) quads += (int) Math.ceil((to - from) / 0.5) * 8;

        // Le maillage est construit une fois dans un VBO statique ; les bornes sont relevées
        // pendant l'émission.
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // The bounds start inverted so the first vertex overwrites every entry; the order is minX,
        // minY, minZ, maxX, maxY, maxZ.
        double[] bx = new double[] { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
            -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(
            Math.max(256, quads * 4 * DefaultVertexFormat.BLOCK.getVertexSize()))) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            emit(b, level, polys, origin, sh, bx, mp);
            // The bounds are copied to locals so guardrail vertices can widen them; they are
            // written back after the buffer is built.
            double minX = bx[0], minY = bx[1], minZ = bx[2], maxX = bx[3], maxY = bx[4], maxZ = bx[5];
            if (type.style == RoadType.Style.MOTORWAY) {
                float[] tc = atlas(ResourceLocation.withDefaultNamespace("block/smooth_stone"));
                // Profil de la glissière : (décalage transverse, hauteur).
                double[][] prof8 = { { -0.30, 0.0 }, { -0.28, 0.08 }, { -0.13, 0.30 }, { -0.09, 0.80 },
                    { 0.09, 0.80 }, { 0.13, 0.30 }, { 0.28, 0.08 }, { 0.30, 0.0 } };
                // cum[k] is the profile length up to point k and per is the total, so v runs from
                // 0 to 1 across the whole cross-section.
                double[] cum = new double[prof8.length];
                for (int k = 1; k < prof8.length; k++) cum[k] = cum[k - 1]
                    + Math.hypot(prof8[k][0] - prof8[k - 1][0], prof8[k][1] - prof8[k - 1][1]);
                double per = cum[prof8.length - 1];
                // La glissière n'est dessinée que là où le bloc barrière est posé sur la chaussée.
                Block gba = ModBlocks.ROAD_BARRIER.get();
                // Pieces are about half a block long. Example: a range of 3.2 gives ceil(6.4) = 7
                // pieces of about 0.457 each.
                int nb = Math.max(1, (int) Math.ceil((to - from) / 0.5));
                for (int i = 0; i < nb; i++) {
                    double s0 = from + (to - from) * i / nb;
                    double s1 = from + (to - from) * (i + 1) / nb;
                    Vec3 pm = s.posAt((s0 + s1) / 2);
                    int cx = (int) Math.floor(pm.x), cz = (int) Math.floor(pm.z);
                    long kk = BlockPos.asLong(cx, 0, cz);
                    // Only pieces whose midpoint column lies on the pavement can carry a rail.
                    if (!road.containsKey(kk)) continue;
                    double top = road.get(kk);
                    // The barrier is looked for in the block containing top + 0.6. For example,
                    // top 64.5 gives floor(65.1) = 65, and top 65.0 gives floor(65.6) = 65.
                    int by = (int) Math.floor(top + 0.60);
                    if (level.getBlockState(mp.set(cx, by, cz)).getBlock() != gba) continue;
                    int l = LevelRenderer.getLightColor(level, mp.set(cx, by, cz));
                    Vec3 p0 = s.posAt(s0), p1 = s.posAt(s1);
                    // Normales horizontales transverses aux deux bouts du tronçon.
                    Vec3 t0 = s.tangentAt(s0), t1m = s.tangentAt(s1);
                    Vec3 n0 = new Vec3(-t0.z, 0, t0.x).normalize();
                    Vec3 n1 = new Vec3(-t1m.z, 0, t1m.x).normalize();
                    // Alternate pieces use the left or right half of the sprite, so the texture
                    // repeats once per block along the road.
                    float u0 = tc[0] + (i % 2) * 0.5f * (tc[2] - tc[0]), u1 = u0 + 0.5f * (tc[2] - tc[0]);
                    for (int k = 0; k + 1 < prof8.length; k++) {
                        double[] A = prof8[k], B = prof8[k + 1];
                        // Corners run A at the start and end of the piece, then B at the end and
                        // start, each offset sideways along that end's normal.
                        Vec3[] q = { new Vec3(p0.x + n0.x * A[0], top + A[1], p0.z + n0.z * A[0]),
                            new Vec3(p1.x + n1.x * A[0], top + A[1], p1.z + n1.z * A[0]),
                            new Vec3(p1.x + n1.x * B[0], top + B[1], p1.z + n1.z * B[0]),
                            new Vec3(p0.x + n0.x * B[0], top + B[1], p0.z + n0.z * B[0]) };
                        float[] vv = { (float) (cum[k] / per), (float) (cum[k] / per),
                            (float) (cum[k + 1] / per), (float) (cum[k + 1] / per) };
                        float[] uu = { u0, u1, u1, u0 };
                        // Normale de la face ; l'ordre des sommets est inversé si le quad lui tourne le dos.
                        double nl = -(B[1] - A[1]), nh = B[0] - A[0], nn = Math.hypot(nl, nh);
                        Vec3 nm = new Vec3((n0.x + n1.x) / 2 * nl / nn, nh / nn,
                            (n0.z + n1.z) / 2 * nl / nn);
                        Vec3 face = q[1].subtract(q[0]).cross(q[3].subtract(q[0]));
                        // Reversing the corner order makes the geometric face normal agree with
                        // nm.
                        int[] ordre = face.dot(nm) >= 0 ? new int[] { 0, 1, 2, 3 } : new int[] { 0, 3, 2, 1 };
                        // Ombrage directionnel à la manière des blocs (dessus, côtés, dessous).
                        float shb = (float) (nm.y * nm.y * (nm.y > 0 ? 1.0 : 0.5) + nm.z * nm.z * 0.8 + nm.x * nm.x * 0.6);
                        int cc = Math.min(255, Math.round(255.0F * shb));
                        for (int o : ordre) {
                            Vec3 v = q[o];
                            minX = Math.min(minX, v.x); maxX = Math.max(maxX, v.x);
                            minZ = Math.min(minZ, v.z); maxZ = Math.max(maxZ, v.z);
                            maxY = Math.max(maxY, v.y);
                            b.addVertex((float) (v.x - origin.x), (float) (v.y - origin.y),
                                    (float) (v.z - origin.z))
                                .setColor(cc, cc, cc, 255).setUv(uu[o], tc[1] + vv[o] * (tc[3] - tc[1]))
                                .setLight(l).setNormal((float) nm.x, (float) nm.y, (float) nm.z);
                        }
                    }
                }
            }
            // When nothing was emitted, md is null and the buffer is never uploaded; its format
            // stays null, and render skips it.
            MeshData md = b.build();
            if (md != null) {
                vbo.bind();
                vbo.upload(md);
                VertexBuffer.unbind();
            }
            bx[0] = minX; bx[1] = minY; bx[2] = minZ; bx[3] = maxX; bx[4] = maxY; bx[5] = maxZ;
        }
        // Boîte du maillage réel ; sans décalque, celle du tracé.
        AABB box = polys.isEmpty() ? s.bounds()
            : new AABB(bx[0], bx[1] - 0.5, bx[2], bx[3], bx[4] + 0.5, bx[5]);
        return new Mesh(vbo, origin, now, to - from, box);
    }

    /**
     * Émet les décalques dans le buffer au format BLOCK, relatifs à l'origine, en élargissant les
     * bornes bx (minX, minY, minZ, maxX, maxY, maxZ) au passage.
     */
    private static void emit(BufferBuilder b, ClientLevel level, List<RoadDecals.Poly> polys, Vec3 origin,
                             Block shoulder, double[] bx, BlockPos.MutableBlockPos mp) {
        // Textures are resolved once per call and chosen by polygon class: 1 gravel, 2 shoulder, 3
        // grass, 4 white paint, 5 yellow paint, anything else asphalt.
        float[] tAsphalt = blockSprite(RoadWorks.surface(RoadType.DEPARTEMENTALE, 0, false, false));
        float[] tGravel = blockSprite(RoadWorks.surface(RoadType.CHEMIN, 0, false, false));
        float[] tShoulder = blockSprite(shoulder.defaultBlockState());
        float[] tGrass = atlas(ResourceLocation.withDefaultNamespace("block/grass_block_top"));
        float[] tWhite = atlas(PaxRail.id("block/road_paint_white"));
        float[] tYellow = atlas(PaxRail.id("block/road_paint_yellow"));
        // Éclairage et teinte échantillonnés une fois par cellule.
        Long2IntOpenHashMap light = new Long2IntOpenHashMap();
        Long2IntOpenHashMap tint = new Long2IntOpenHashMap();
        for (RoadDecals.Poly p : polys) {
            float[] tex;
            double lift;
            switch (p.kind()) {
                // Each class is lifted to its own height (paint 0.014, asphalt and gravel 0.01,
                // shoulder 0.008, grass 0.006), so overlapping layers do not z-fight and paint
                // stays on top.
                case 1 -> { tex = tGravel; lift = 0.01; }
                case 2 -> { tex = tShoulder; lift = 0.008; }
                case 3 -> { tex = tGrass; lift = 0.006; }
                case 4 -> { tex = tWhite; lift = 0.014; }
                case 5 -> { tex = tYellow; lift = 0.014; }
                default -> { tex = tAsphalt; lift = 0.01; }
            }
            // Light is read in the block the decal occupies. Example: a top of 64.97 gives
            // floor(65.02) = 65, the air block above the surface.
            long key = BlockPos.asLong(p.cx(), (int) Math.floor(p.y() + 0.05), p.cz());
            int l = light.getOrDefault(key, -1);
            if (l == -1) {
                l = LevelRenderer.getLightColor(level, mp.set(p.cx(), (int) Math.floor(p.y() + 0.05), p.cz()));
                light.put(key, l);
            }
            // Teinte de biome pour l'herbe ; blanc pour le reste.
            int col = 0xFFFFFF;
            if (p.kind() == 3) {
                col = tint.getOrDefault(key, -1);
                if (col == -1) {
                    // The tint is sampled at floor(p.y) but cached under the light key, so cells
                    // sharing a key share both values.
                    col = BiomeColors.getAverageGrassColor(level, mp.set(p.cx(), (int) Math.floor(p.y()), p.cz()));
                    tint.put(key, col);
                }
            }
            int cr = (col >> 16) & 0xFF, cg = (col >> 8) & 0xFF, cb = col & 0xFF;
            double[] xs = p.xs(), zs = p.zs();
            int n = xs.length;
            // Each polygon is flat at one height, so y is computed once.
            float y = (float) (p.y() + lift - origin.y);
            // The vertical bounds cover the decal plus 0.1 above it.
            bx[1] = Math.min(bx[1], p.y()); bx[4] = Math.max(bx[4], p.y() + 0.1);
            for (int k = 1; k + 1 < n; k++) {
                // For a pentagon, n = 5 gives k = 1..3 and three quads, each repeating vertex k to
                // close the triangle (0, k+1, k).
                int[] idx = { 0, k + 1, k, k }; // triangle en éventail émis comme quad dégénéré
                for (int v : idx) {
                    double x = xs[v], z = zs[v];
                    bx[0] = Math.min(bx[0], x); bx[3] = Math.max(bx[3], x);
                    bx[2] = Math.min(bx[2], z); bx[5] = Math.max(bx[5], z);
                    // UVs come from the vertex offset inside cell (cx, cz), so each block shows
                    // one full repeat of the sprite; vertices outside the cell would sample
                    // neighbouring atlas entries.
                    float u = tex[0] + (float) (x - p.cx()) * (tex[2] - tex[0]);
                    float vv = tex[1] + (float) (z - p.cz()) * (tex[3] - tex[1]);
                    b.addVertex((float) (x - origin.x), y, (float) (z - origin.z))
                        .setColor(cr, cg, cb, 255).setUv(u, vv).setLight(l).setNormal(0, 1, 0);
                }
            }
        }
    }

    /**
     * Same shoulder rule as in build: config lookup, with coarse dirt on error, null or air.
     */
    private static Block shoulderBlock() {
        Block sh;
        try {
            sh = BuiltInRegistries.BLOCK.get(ResourceLocation.tryParse(RailConfig.ROAD_SHOULDER.get()));
        } catch (Throwable t) {
            sh = Blocks.COARSE_DIRT;
        }
        return (sh == null || sh == Blocks.AIR) ? Blocks.COARSE_DIRT : sh;
    }

    /**
     * Maillage d'une jonction : chaque décalque se pose sur le premier bloc solide trouvé de y0 + 1
     * à y0 - 3, s'il est dégagé au-dessus et convient à la classe de décalque.
     */
    private static Mesh buildJunction(ClientLevel level, RoadJunctions.Junction j, long now) {
        Block sh = shoulderBlock();
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        int y0 = (int) Math.floor(j.y);
        RoadDecals.Heights heights = (x, z, cls) -> {
            // Scans five blocks from y0 + 1 down to y0 - 3. The first non-air block with a
            // collision shape decides, and a blocked space above it rejects the column without
            // looking lower.
            for (int by = y0 + 1; by >= y0 - 3; by--) {
                BlockState st = level.getBlockState(mp.set(x, by, z));
                if (st.isAir()) continue;
                VoxelShape sh2 = st.getCollisionShape(level, mp);
                if (sh2.isEmpty()) continue;
                double y = by + sh2.max(Direction.Axis.Y);
                BlockState up = level.getBlockState(mp.set(x, by + 1, z));
                if (!up.isAir() && up.isSolidRender(level, mp)) return Double.NaN;
                Block b = st.getBlock();
                boolean surface = RoadWorks.isSurface(st);
                boolean natural = b == Blocks.GRASS_BLOCK || b == Blocks.DIRT || b == Blocks.COARSE_DIRT
                    || b == Blocks.PODZOL || b == sh;
                // Every class except grass needs a road surface or natural ground; grass needs a
                // grass block or the shoulder block.
                return switch (cls) {
                    case 2 -> surface || natural ? y : Double.NaN;
                    case 3 -> b == Blocks.GRASS_BLOCK || b == sh ? y : Double.NaN;
                    default -> surface || natural ? y : Double.NaN;
                };
            }
            return Double.NaN;
        };
        List<RoadDecals.Poly> polys = RoadJunctions.decals(j, heights);
        Vec3 origin = new Vec3(Math.floor(j.cx), y0, Math.floor(j.cz));
        int quads = 0;
        for (RoadDecals.Poly p : polys) quads += p.xs().length - 2;
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        double[] bx = new double[] { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
            -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(
            Math.max(256, quads * 4 * DefaultVertexFormat.BLOCK.getVertexSize()))) {
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            emit(b, level, polys, origin, sh, bx, mp);
            MeshData md = b.build();
            if (md != null) {
                vbo.bind();
                vbo.upload(md);
                VertexBuffer.unbind();
            }
        }
        // The box falls back to the junction volume when no decal was placed.
        AABB box = polys.isEmpty() ? junctionBox(j)
            : new AABB(bx[0], bx[1] - 0.5, bx[2], bx[3], bx[4] + 0.5, bx[5]);
        return new Mesh(vbo, origin, now, 0, box);
    }

    private static AABB junctionBox(RoadJunctions.Junction j) {
        // A square of half-side r around the centre, from 4 below to 3 above j.y.
        return new AABB(j.cx - j.r, j.y - 4, j.cz - j.r, j.cx + j.r, j.y + 3, j.cz + j.r);
    }

    /** Parcourt chaque route construite et chaque plan entamé avec la plage d'abscisses à dessiner. */
    private static void visit(java.util.function.BiConsumer<RoadPlan, double[]> f) {
        for (RoadPlan r : ClientRoads.ROADS.values()) {
            f.accept(r, new double[] { 0, r.seg.length() });
        }
        for (RoadPlan p : ClientRoads.PLANS.values()) {
            if (p.done <= 0.05) continue;
            double len = p.seg.length();
            f.accept(p, p.fromStart ? new double[] { 0, p.done } : new double[] { len - p.done, len });
        }
    }

    public static void render(RenderLevelStageEvent e) {
        // Dessiné après les blocs cutout, seulement si les marquages ne sont pas posés en blocs.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS || !enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        // Junction polling runs before the emptiness test so the junction list stays current even
        // when there is nothing to draw.
        ClientRoads.pollJunctions(level.getGameTime());
        // This exits early when there are no roads, plans or road meshes, even if junction meshes
        // remain.
        if (ClientRoads.ROADS.isEmpty() && ClientRoads.PLANS.isEmpty() && MESHES.isEmpty()) return;

        Vec3 cam = e.getCamera().getPosition();
        Frustum frustum = e.getFrustum();
        long now = level.getGameTime();
        Set<Integer> alive = new HashSet<>();
        List<Mesh> visible = new ArrayList<>();
        // A one-element array so the lambdas can decrement it. One shared budget covers new
        // junctions, roads and junction rebuilds, so at most one mesh is built per frame.
        int[] budget = { BUILDS_PER_FRAME };

        // Jonctions sans maillage d'abord, dans la limite du budget de construction.
        for (RoadJunctions.Junction j : ClientRoads.JUNCTIONS) {
            if (budget[0] <= 0) break;
            if (JMESHES.containsKey(j.key())) continue; // déjà construite
            AABB bb = junctionBox(j);
            if (Math.sqrt(bb.distanceToSqr(cam)) > DRAW_RANGE) continue;
            if (!level.isLoaded(net.minecraft.core.BlockPos.containing(j.cx, j.y, j.cz))) continue;
            budget[0]--;
            JMESHES.put(j.key(), buildJunction(level, j, now));
        }

        // A dry pass flags whether any buildable road lacks a mesh or has one covering the wrong
        // range; the main pass then holds back relight rebuilds so the budget goes to those first.
        boolean[] missing = { false };
        visit((r, range) -> {
            // Un maillage manque ou ne couvre pas la plage demandée.
            Mesh mm = MESHES.get(r.id());
            // Range changes of 0.25 or less reuse the existing mesh, so a growing plan is rebuilt
            // only after it advances more than a quarter block.
            if (mm != null && Math.abs(mm.done - (range[1] - range[0])) <= 0.25) return;
            // Seules comptent les routes constructibles dès maintenant (portée, champ de vue, chunk chargé).
            AABB mb = r.seg.bounds().inflate(r.type.halfWidth() + 2, 1, r.type.halfWidth() + 2);
            if (Math.sqrt(mb.distanceToSqr(cam)) > DRAW_RANGE || (frustum != null && !frustum.isVisible(mb))) return;
            if (!level.isLoaded(net.minecraft.core.BlockPos.containing(r.seg.posAt((range[0] + range[1]) / 2))))
                return;
            missing[0] = true;
        });

        visit((r, range) -> {
            alive.add(r.id());
            AABB b = r.seg.bounds().inflate(r.type.halfWidth() + 2, 1, r.type.halfWidth() + 2);
            double d = Math.sqrt(b.distanceToSqr(cam));
            Mesh m = MESHES.get(r.id());
            // Past DROP_RANGE the buffer is closed immediately, since this runs during rendering.
            if (d > DROP_RANGE) {
                if (m != null) {
                    MESHES.remove(r.id());
                    m.vbo.close();
                }
                return;
            }
            if (d > DRAW_RANGE || (frustum != null && !frustum.isVisible(b))) return;
            // Sans chunk chargé, la construction lirait de l'air.
            if (!level.isLoaded(net.minecraft.core.BlockPos.containing(r.seg.posAt((range[0] + range[1]) / 2))))
                return;
            // À reconstruire si absent, si la plage a changé, ou, quand rien ne manque, si un
            // maillage proche est assez ancien pour rafraîchir l'éclairage.
            boolean stale = m == null || Math.abs(m.done - (range[1] - range[0])) > 0.25
                || !missing[0] && d < RELIGHT_RANGE && now - m.built > RELIGHT_TICKS;
            if (stale && budget[0] > 0) {
                budget[0]--;
                Mesh nm = build(level, r, range[0], range[1], now);
                if (m != null) m.vbo.close();
                m = nm;
                MESHES.put(r.id(), m);
            }
            if (m != null) visible.add(m);
        });

        // Routes et plans disparus du client : libérer le GPU.
        MESHES.entrySet().removeIf(en -> {
            if (alive.contains(en.getKey())) return false;
            en.getValue().vbo.close();
            return true;
        });

        // Jonctions : portée, culling, reconstruction et éviction comme pour les routes.
        Set<String> jalive = new HashSet<>();
        for (RoadJunctions.Junction j : ClientRoads.JUNCTIONS) {
            String key = j.key();
            jalive.add(key);
            AABB bb = junctionBox(j);
            double d = Math.sqrt(bb.distanceToSqr(cam));
            Mesh m = JMESHES.get(key);
            if (d > DROP_RANGE) {
                if (m != null) {
                    JMESHES.remove(key);
                    m.vbo.close();
                }
                continue;
            }
            if (d > DRAW_RANGE || (frustum != null && !frustum.isVisible(bb))) continue;
            if (!level.isLoaded(net.minecraft.core.BlockPos.containing(j.cx, j.y, j.cz))) continue;
            // Junction meshes have no range, so only a missing mesh or relight age triggers a
            // rebuild; they are not held back by missing road meshes.
            boolean stale = m == null || (d < RELIGHT_RANGE && now - m.built > RELIGHT_TICKS);
            if (stale && budget[0] > 0) {
                budget[0]--;
                Mesh nm = buildJunction(level, j, now);
                if (m != null) m.vbo.close();
                m = nm;
                JMESHES.put(key, m);
            }
            if (m != null) visible.add(m);
        }
        JMESHES.entrySet().removeIf(en -> {
            if (jalive.contains(en.getKey())) return false;
            en.getValue().vbo.close();
            return true;
        });
        if (visible.isEmpty()) return;

        // setupRenderState selects the shader fetched next; if none is bound, the state is undone
        // and nothing is drawn.
        RenderType rt = RenderType.cutoutMipped();
        rt.setupRenderState();
        net.minecraft.client.renderer.ShaderInstance shader = RenderSystem.getShader();
        if (shader == null) {
            rt.clearRenderState();
            return;
        }
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, e.getModelViewMatrix(),
            e.getProjectionMatrix(), mc.getWindow());
        shader.apply();
        Uniform offset = shader.CHUNK_OFFSET;
        // CHUNK_OFFSET is set to origin minus camera, so the origin-relative vertices land in
        // camera-relative space; it is reset to zero afterwards.
        for (Mesh m : visible) {
            if (offset != null) {
                offset.set((float) (m.origin.x - cam.x), (float) (m.origin.y - cam.y),
                    (float) (m.origin.z - cam.z));
                offset.upload();
            }
            if (m.vbo.getFormat() == null) continue; // maillage jamais téléversé
            m.vbo.bind();
            m.vbo.draw();
        }
        if (offset != null) offset.set(0f, 0f, 0f);
        shader.clear();
        VertexBuffer.unbind();
        rt.clearRenderState();
    }
}
