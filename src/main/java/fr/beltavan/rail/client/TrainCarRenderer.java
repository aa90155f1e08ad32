/*
 * Draws a train car entity from its model parts. render picks a detail level from the squared
 * camera distance and from whether the camera rides the same train. It then makes a cutout pass
 * with optional tinted glass backing, an emissive pass for lamps and glow parts, and optionally a
 * load heap and text displays. transform positions each part in the order turret, bogie, wheel
 * spin, roll, door. Meshes are flat float arrays of eight floats per vertex: position, UV, normal.
 * Heap sprites and per-part backing meshes are computed lazily and cached.
 */
package fr.beltavan.rail.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.beltavan.rail.PaxRail;
import fr.beltavan.rail.RailClientConfig;
import fr.beltavan.rail.client.model.Atlas;
import fr.beltavan.rail.client.model.CarModel;
import fr.beltavan.rail.client.model.CarModels;
import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.entity.TrainCarEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Rendu d'une voiture de train : pièces du modèle selon trois niveaux de détail, feux,
 * chargement et panonceaux.
 */
public class TrainCarRenderer extends EntityRenderer<TrainCarEntity> {

    /** Atlas de tout le rendu voiture. */
    public static final ResourceLocation ATLAS =
            PaxRail.id("textures/entity/train_atlas.png");

    /**
     * Packed light with block and sky light both at maximum, so emissive geometry and text ignore
     * world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    public TrainCarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A radius of zero disables the round ground shadow under the car.
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(TrainCarEntity e, Frustum frustum, double x, double y, double z) {
        // Culling uses only the entity's culling box; the camera coordinates passed in are
        // ignored.
        return frustum.isVisible(e.getBoundingBoxForCulling());
    }

    @Override
    public void render(TrainCarEntity e, float entityYaw, float pt, PoseStack ps,
                       MultiBufferSource buf, int light) {
        CarModel model = CarModels.get(e.carType());
        // Squared distance, compared against squared config distances so that no square root is
        // needed.
        double dist2 = this.entityRenderDispatcher.distanceToSqr(e);
        net.minecraft.world.entity.Entity cam = net.minecraft.client.Minecraft.getInstance().getCameraEntity();
        // True when the camera entity rides any car of this car's train; this forces full detail
        // and disables the silhouette.
        boolean aboard = cam != null && cam.getVehicle() instanceof TrainCarEntity tc
                && tc.trainId() == e.trainId();
        double inside = RailClientConfig.interiorDistance();
        double near = RailClientConfig.detailDistance();
        // Example with an interior distance of 16 and a detail distance of 48: a squared distance
        // of 400 is not below 256 but is below 2304, so maxLod is 1.
        int maxLod = aboard || dist2 < inside * inside ? 2
                : dist2 < near * near ? 1 : 0;
        // Au-delà de la distance de silhouette, seules les pièces de silhouette sont dessinées.
        double sil = RailClientConfig.silhouetteDistance();
        // A part is later skipped when its silhouette flag differs from this value, so silhouette
        // parts and normal parts are never drawn together.
        boolean silhouette = model.hasSilhouette && !aboard && dist2 > sil * sil;

        // Previous and current values are interpolated with the partial tick; rotLerp takes the
        // short way around 360 degrees.
        float yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot());
        float pitch = Mth.lerp(pt, e.xRotO, e.getXRot());
        float bogieFront = Mth.rotLerp(pt, e.bogieYawFrontO, e.bogieYawFront);
        float bogieRear = Mth.rotLerp(pt, e.bogieYawRearO, e.bogieYawRear);
        // The arc length divided by the radius gives radians. For example, a travel of 1.0 with a
        // radius of 0.5 gives 2 rad, about 114.6 degrees.
        float wheelDeg = (float) Math.toDegrees(Mth.lerp(pt, e.travelO, e.travel) / model.wheelRadius);
        CarType type = e.carType();
        // A reversed car is turned 180 degrees below, so the model's front bogie sits at the car's
        // rear: the two yaws swap and the wheels turn the other way.
        if (type.reversed) {
            float t = bogieFront;
            bogieFront = bogieRear;
            bogieRear = t;
            wheelDeg = -wheelDeg;
        }
        // Articulée derrière une autre articulée : son bogie avant est partagé avec la voiture
        // précédente, on ne le dessine pas.
        CarType[] comp = ClientRailData.trainCars(e.trainId());
        // carIndex > 0 guarantees a previous car exists, and the length check guards against a
        // client composition array shorter than the index.
        boolean skipFrontBogie = type.articulated && comp != null && e.carIndex() > 0
                && e.carIndex() < comp.length && comp[e.carIndex() - 1].articulated;

        float door = Mth.lerp(pt, e.doorOpenO, e.doorOpen);
        // Smoothstep 3d² − 2d³ eases the door motion; for example, 0.25 becomes 0.15625 and 0.5
        // stays 0.5.
        door = door * door * (3f - 2f * door);

        // info[0] is the running direction compared with lamp ends, and info[1] is the car count
        // used to find the last car.
        int[] info = ClientRailData.trainInfo(e.trainId());
        int dir = info[0];
        int cars = info[1];
        int idx = e.carIndex();

        ps.pushPose();
        // The whole car is posed once here, and every part push/pop below nests inside this pose.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));
        ps.mulPose(Axis.XP.rotationDegrees(pitch));
        if (type.reversed) ps.mulPose(Axis.YP.rotationDegrees(180f));

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(ATLAS));
        for (CarModel.Part p : model.parts) {
            // Glow parts are left to the emissive pass, parts above maxLod are skipped, farOnly
            // parts appear only at LOD 0, and parts whose silhouette flag does not match are
            // skipped.
            if (p.glow || p.lod > maxLod || (p.farOnly && maxLod != 0)
                    || p.silhouette != silhouette) continue;
            // The front bogie is the +1 side in an unflipped model; in a reversed car the flip
            // makes the -1 bogie the physical front one.
            if (skipFrontBogie && p.bogie == (type.reversed ? -1 : 1)) continue;
            ps.pushPose();
            transform(ps, p, model, bogieFront, bogieRear, wheelDeg, door, e, yaw, pt);
            // Lamp parts are drawn here with the dull lens tile; lit lamps are drawn again over
            // them in the emissive pass.
            emit(vc, ps.last(), p.mesh, light, p.lamp != 0 ? Atlas.LENS : null);
            // Panneau teinté derrière les vitrages, seulement vu de l'extérieur et hors détail maximal.
            if (maxLod < 2 && !aboard) {
                // Computed on first use and cached in the part; an empty array means the part has
                // no glazed faces.
                float[] bk = backing(p);
                if (bk.length > 0)
                    emitTinted(vc, ps.last(), bk, light, Atlas.SILVER, GLASS_R, GLASS_G, GLASS_B);
            }
            ps.popPose();
        }
        // Pièces lumineuses : feux d'extrémité selon le sens de marche, et pièces glow.
        VertexConsumer glow = buf.getBuffer(RenderType.eyes(ATLAS));
        // Lamp parts go through this pass at any LOD and silhouette state, while glow parts
        // without a lamp still respect maxLod.
        for (CarModel.Part p : model.parts) {
            float[] tex = null;
            if (p.lamp != 0) {
                tex = lampTexture(p, idx, cars, dir, type.reversed);
            } else if (p.glow && p.lod <= maxLod) {
                // A null override makes emit keep the mesh's own UVs.
                tex = null; // glow sans lampe : texture du maillage
            } else {
                continue;
            }
            if (p.lamp != 0 && tex == null) continue; // feu éteint à cette extrémité
            ps.pushPose();
            transform(ps, p, model, bogieFront, bogieRear, wheelDeg, door, e, yaw, pt);
            // FULL_BRIGHT with the eyes render type keeps the lamps and glow parts lit in
            // darkness.
            emit(glow, ps.last(), p.mesh, FULL_BRIGHT, tex);
            ps.popPose();
        }
        // The small threshold avoids drawing a heap for a load that is practically empty.
        if (model.heap != null && e.load() > 0.005f) drawHeap(e, model.heap, ps, buf, light);
        // Displays need at least LOD 1; drawDisplays further requires LOD 2 for display kinds 0
        // and 1.
        if (maxLod >= 1 && !model.displays.isEmpty()) drawDisplays(e, model, ps, buf, maxLod);

        // Matches the pushPose at the start of the car transform.
        ps.popPose();
    }

    /** Applique les transformations d'une pièce : tourelle, bogie, roue, bascule, porte. */
    private static void transform(PoseStack ps, CarModel.Part p, CarModel m,
                                  float bf, float br, float wheelDeg, float door,
                                  TrainCarEntity e, float carYaw, float pt) {
        // Tourelle : suit le regard de l'occupant de l'emplacement (ou de l'emplacement de
        // repli), relativement au cap de la voiture.
        if (p.turret >= 0) {
            // The main slot's occupant drives the turret; if that slot is empty and a fallback
            // slot exists, its occupant is used instead.
            net.minecraft.world.entity.Entity g = e.occupant(p.turret);
            if (g == null && p.turretAlt >= 0) g = e.occupant(p.turretAlt);
            if (g != null) {
                // Example: a view yaw of 100 on a car with yaw 90, not reversed, gives a relative
                // yaw of 10, applied as −10 below. A reversed car adds 180 because its model is
                // flipped.
                float rel = Mth.wrapDegrees(g.getViewYRot(pt) - carYaw
                        + (e.carType().reversed ? 180 : 0));
                ps.translate(p.px, p.py, p.pz); // yaw autour du centre de la tourelle
                ps.mulPose(Axis.YP.rotationDegrees(-rel));
                ps.translate(-p.px, -p.py, -p.pz);
                if (p.elevate) { // canon : élévation bornée
                    // Negating the view pitch makes looking up give a positive elevation, which is
                    // then clamped. The rotation is relative to restElev, so a mesh modelled at
                    // its rest angle needs no turn there.
                    float elev = Mth.clamp(-g.getViewXRot(pt), p.minElev, p.maxElev);
                    ps.translate(p.ex, p.ey, p.ez);
                    ps.mulPose(Axis.XP.rotationDegrees(-(elev - p.restElev)));
                    ps.translate(-p.ex, -p.ey, -p.ez);
                }
            }
        }
        if (p.bogie != 0) {
            // The bogie sign chooses both the offset, forward or back by bogieHalf, and which yaw
            // applies: bf for +1, br for −1.
            ps.translate(0.0f, 0.0f, p.bogie * m.bogieHalf);
            ps.mulPose(Axis.YP.rotationDegrees(
                    -(p.bogie > 0 ? bf : br)));
        }
        // Applied after the bogie transform, so wheels follow their bogie. The translation to the
        // axle is not undone, so spinning meshes are modelled around their axle.
        if (p.spin) {
            ps.translate(0.0f, p.oy, p.oz);
            ps.mulPose(Axis.XP.rotationDegrees(wheelDeg));
        }
        // La pièce bascule autour de l'axe longitudinal, à la hauteur ry.
        if (p.roll) {
            ps.translate(0f, p.ry, 0f);
            // The tilt angle is the entity's interpolated cutAngle, applied around the Z axis
            // through the pivot height ry.
            ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(pt, e.cutAngleO, e.cutAngle)));
            ps.translate(0f, -p.ry, 0f);
        }
        if (p.doorSlide != 0f && door > 0f) {
            // The door leaves the body by door = 0.25 and starts sliding at 0.15. For example,
            // door = 0.5 gives out = 1 and slide ≈ 0.41.
            float out = Math.min(1f, door * 4f); // sort de la caisse
            float slide = Math.max(0f, (door - 0.15f) / 0.85f); // coulisse le long du flanc
            ps.translate(p.doorOut * out, 0f, p.doorSlide * slide);
        }
    }

    /**
     * Texture d'éclairage d'un feu, ou {@code null} s'il est éteint. Seules les voitures
     * d'extrémité s'allument : feux blancs à l'avant dans le sens de marche, rouges à l'arrière.
     */
    private static float[] lampTexture(CarModel.Part p, int idx, int cars, int dir,
                                       boolean reversed) {
        // The lamp sign marks a model end; the flip of a reversed car swaps which train end it
        // faces.
        int end = reversed ? -p.lamp : p.lamp;
        // A positive end lights only on the first car and a negative end only on the last car; a
        // single-car train (cars = 1) qualifies at both ends.
        boolean extreme = (end > 0 && idx == 0) || (end < 0 && idx == cars - 1);
        if (!extreme) return null;
        // A lamp leads when its end equals the train's direction value. White lamps light only
        // when leading and red lamps only when trailing; any other combination stays dark.
        boolean leading = end == dir;
        if (leading && p.white) return Atlas.LIGHT_W;
        if (!leading && !p.white) return Atlas.LIGHT_R;
        return null;
    }

    // ---- Contenu (tas de chargement texturé par un bloc représentatif) ----

    /** id d'item → sprite de son bloc représentatif, en cache ; vidé au rechargement des ressources. */
    static final java.util.Map<String, net.minecraft.client.renderer.texture.TextureAtlasSprite>
            HEAP_SPRITES = new java.util.HashMap<>();

    /** Teinte du panneau derrière les vitrages. */
    private static final float GLASS_R = 0.2f;
    private static final float GLASS_G = 0.25f;
    private static final float GLASS_B = 0.31f;

    private static net.minecraft.client.renderer.texture.TextureAtlasSprite heapSprite(String id) {
        // computeIfAbsent caches one sprite per load id, including the gravel fallback for ids
        // that do not parse.
        return HEAP_SPRITES.computeIfAbsent(id, k -> {
            // Bloc représentatif : bloc direct de l'item s'il est solide ; sinon un "X_block"
            // dérivé du nom de l'item ; défaut gravier.
            net.minecraft.core.DefaultedRegistry<net.minecraft.world.level.block.Block> reg =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK;
            net.minecraft.resources.ResourceLocation rl =
                    net.minecraft.resources.ResourceLocation.tryParse(k);
            net.minecraft.world.level.block.Block b =
                    net.minecraft.world.level.block.Blocks.GRAVEL;
            if (rl != null) {
                // For an item that has no block, byItem gives AIR, which sends the code to the
                // list of name-derived tries.
                net.minecraft.world.item.Item item =
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl);
                net.minecraft.world.level.block.Block direct =
                        net.minecraft.world.level.block.Block.byItem(item);
                String p = rl.getPath();
                net.minecraft.resources.ResourceLocation[] tries = {
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                rl.getNamespace(), p + "_block"), // iron→iron_block
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                rl.getNamespace(),
                                p.replace("crushed_raw_", "raw_") + "_block"), // crushed_raw_*→raw_*_block
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                                rl.getNamespace(), p.replace("_dust", "") + "_block"), // copper_dust→copper_block
                        net.minecraft.resources.ResourceLocation.withDefaultNamespace(
                                p + "_block"), // même nom dans l'espace minecraft
                };
                // Le bloc direct n'est retenu que s'il existe et est solide au rendu ; sinon le
                // premier "X_block" enregistré parmi les essais.
                if (direct == net.minecraft.world.level.block.Blocks.AIR
                        || !direct.defaultBlockState().isSolidRender(
                                net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                                net.minecraft.core.BlockPos.ZERO)) {
                    // The tries are checked in order, and the first registered name wins; if none
                    // is registered, the gravel default stays.
                    for (net.minecraft.resources.ResourceLocation t : tries)
                        if (reg.containsKey(t)) { b = reg.get(t); break; }
                } else {
                    b = direct;
                }
                // Blé sans bloc trouvé : botte de foin.
                if (b == net.minecraft.world.level.block.Blocks.GRAVEL
                        && rl.getPath().contains("wheat"))
                    b = net.minecraft.world.level.block.Blocks.HAY_BLOCK;
            }
            net.minecraft.client.resources.model.BakedModel mdl =
                    net.minecraft.client.Minecraft.getInstance().getBlockRenderer()
                            .getBlockModel(b.defaultBlockState());
            // The block model's particle sprite is used as one flat texture over the whole heap.
            return mdl.getParticleIcon();
        });
    }

    /** Tas procédural : bombé sur la largeur, ondulé en long, tombant aux extrémités, en grille
     *  de tuiles. {@code h} = demi-largeur, demi-longueur, y bas, y haut. */
    private static void drawHeap(TrainCarEntity e, float[] h, PoseStack ps, MultiBufferSource buf, int light) {
        net.minecraft.client.renderer.texture.TextureAtlasSprite sp = heapSprite(e.loadId());
        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose pose = ps.last();
        // Loads above 1 are clamped, so an overfilled car draws like a full one.
        float fill = Math.min(1f, e.load());
        final double hx = h[0], hz = h[1];
        // Six tiles across the width; lengthwise, for example, a half-length of 2.5 gives ceil(10)
        // = 10 tiles of 0.5 block.
        final int nx = 6, nz = (int) Math.ceil(2 * hz / 0.5); // tuiles ~0.5 bloc en long
        double y0 = h[2], y1 = h[3];
        // The flat base of the heap rises to 86 % of the span between the bottom and top y at full
        // load.
        double ys0 = y0 + (y1 - y0) * 0.86 * fill; // hauteur de base selon le remplissage
        java.util.function.DoubleBinaryOperator y = (x, z) -> {
            double dome = 1.0 - 0.8 * Math.pow(Math.abs(x) / hx, 2);          // bombé latéral
            double wave = 0.5 + 0.5 * Math.cos(Math.PI * 2 * z / 3.2);         // ondulations en long
            // At the side edge the dome factor falls to 0.2. The wave repeats every 3.2 blocks.
            // The nose grows from 0 at the ends to 1 at 0.8 block inside them. The hump reaches
            // full height once fill reaches 1/3.
            double nose = Math.min(1.0, (hz - Math.abs(z)) / 0.8);             // tombant aux extrémités
            // plafonné juste au-dessus du haut de caisse
            return Math.min(y1 + 0.18, ys0 + (0.10 + 0.32 * wave) * dome
                    * Math.min(1f, fill * 3f) * nose);
        };
        float u0 = sp.getU0(), u1 = sp.getU1(), v0 = sp.getV0(), v1 = sp.getV1();
        // Each tile is one quad carrying the whole sprite, so the texture repeats per tile instead
        // of stretching over the heap.
        for (int i = 0; i < nx; i++) for (int j = 0; j < nz; j++) {
            double xa = -hx + 2 * hx * i / nx, xb = -hx + 2 * hx * (i + 1) / nx;
            double za = -hz + 2 * hz * j / nz, zb = -hz + 2 * hz * (j + 1) / nz;
            double ya = y.applyAsDouble(xa, za), yb = y.applyAsDouble(xb, za),
                   yc = y.applyAsDouble(xb, zb), yd = y.applyAsDouble(xa, zb);
            // The normal comes from the slopes along the tile's two edges from corner a, giving
            // (−dy/dx, 1, −dy/dz) before normalizing.
            float nx2 = (float) -((yb - ya) / (xb - xa));
            float nz2 = (float) -((yd - ya) / (zb - za));
            float l = (float) Math.sqrt(nx2 * nx2 + 1f + nz2 * nz2);
            // Corners in the order a, d, c, b, matching the UV corners listed on the next line.
            double[][] q = {{xa, ya, za}, {xa, yd, zb}, {xb, yc, zb}, {xb, yb, za}};
            float[][] uv2 = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            for (int k = 0; k < 4; k++)
                vc.addVertex(pose, (float) q[k][0], (float) q[k][1], (float) q[k][2])
                        .setColor(255, 255, 255, 255).setUv(uv2[k][0], uv2[k][1])
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(pose, nx2 / l, 1f / l, nz2 / l);
        }
    }

    // ---- Emissive + géométrie ----

    /** Zones UV de l'atlas portant des vitrages : seules ces faces reçoivent un panneau de fond. */
    private static final float[][] WINDOWED = {
            Atlas.COACH_SIDE, Atlas.DOOR_OUT, Atlas.LOCO_SIDE, Atlas.LOCO_FRONT,
            Atlas.TGV_SIDE, Atlas.TGV_FRONT, Atlas.TGV_CAR_SIDE, Atlas.TGV_DOOR_OUT,
            Atlas.DIESEL_SIDE, Atlas.WORK_DIESEL_SIDE, Atlas.DIESEL_FRONT, Atlas.WORK_DIESEL_FRONT,
            Atlas.REGIO_SIDE, Atlas.REGIO_CAB_SIDE, Atlas.REGIO_CAB_SIDE_R, Atlas.REGIO_FRONT, Atlas.REGIO_DOOR,
            Atlas.METRO_SIDE, Atlas.METRO_CAB_SIDE, Atlas.METRO_CAB_SIDE_R, Atlas.METRO_FRONT,
            Atlas.METRO_END, Atlas.METRO_DOOR,
            Atlas.DUPLEX_SIDE, Atlas.DUPLEX_FRONT, Atlas.DUPLEX_CAR_SIDE, Atlas.DUPLEX_CAR_SIDE_R, Atlas.DUPLEX_DOOR,
            Atlas.FLIRT_CAB_SIDE, Atlas.FLIRT_CAB_SIDE_R, Atlas.FLIRT_MID_SIDE, Atlas.FLIRT_FRONT, Atlas.FLIRT_DOOR, Atlas.FLIRT_END,
            Atlas.ELOC_SIDE, Atlas.ELOC_FRONT,
            Atlas.TRAM_CAB_SIDE, Atlas.TRAM_CAB_SIDE_R, Atlas.TRAM_MID_SIDE, Atlas.TRAM_FRONT, Atlas.TRAM_END, Atlas.TRAM_DOOR,
            Atlas.COUCHETTE_SIDE, Atlas.COUCHETTE_DOOR,
            Atlas.ARM_FRONT, Atlas.BL_GLASS,
    };

    /** Faces vitrées de la pièce, reculées de 0,04 bloc contre leur normale ; calculé une fois
     *  puis gardé dans la pièce. */
    static float[] backing(CarModel.Part p) {
        // The first call caches the result in the part, even when it is empty, so the scan runs
        // once per part.
        if (p.backing != null) return p.backing;
        // Eight floats per vertex and four vertices per quad make 32 floats; trailing floats short
        // of a full quad are ignored.
        final int stride = 8, quad = 4 * stride;
        java.util.List<float[]> out = new java.util.ArrayList<>();
        for (int q = 0; q + quad <= p.mesh.length; q += quad) {
            float u = 0, v = 0;
            for (int k = 0; k < 4; k++) {
                // The quad's average UV decides its tile; it must fall strictly inside a WINDOWED
                // rectangle of u0, v0, u1, v1.
                u += p.mesh[q + k * stride + 3] / 4;
                v += p.mesh[q + k * stride + 4] / 4;
            }
            boolean win = false;
            for (float[] t : WINDOWED)
                if (u > t[0] && u < t[2] && v > t[1] && v < t[3]) { win = true; break; }
            if (!win) continue;
            // The copy leaves the part's own mesh unchanged when it is pushed back along the
            // normal.
            float[] f = java.util.Arrays.copyOfRange(p.mesh, q, q + quad);
            for (int k = 0; k < 4; k++) {
                int i = k * stride;
                f[i] -= f[i + 5] * 0.04f; // recul de 0,04 bloc contre la normale : évite le z-fighting
                f[i + 1] -= f[i + 6] * 0.04f;
                f[i + 2] -= f[i + 7] * 0.04f;
            }
            out.add(f);
        }
        // The kept quads are joined into one flat array in the same layout as a mesh.
        float[] all = new float[out.size() * quad];
        for (int i = 0; i < out.size(); i++) System.arraycopy(out.get(i), 0, all, i * quad, quad);
        return p.backing = all;
    }

    /**
     * Draws the mesh in one flat colour, with every vertex sampling the centre of the given atlas
     * tile.
     */
    static void emitTinted(VertexConsumer vc, PoseStack.Pose pose, float[] mesh, int light,
                           float[] tile, float r, float g, float b) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        final float ou = (tile[0] + tile[2]) / 2, ov = (tile[1] + tile[3]) / 2;
        // Packed as ARGB. For example, the glass tint 0.2, 0.25, 0.31 rounds to 51, 64 and 79.
        final int color = 0xFF000000 | Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
        for (int i = 0; i < mesh.length; i += 8) {
            float x = mesh[i], y = mesh[i + 1], z = mesh[i + 2];
            // The affine transform is written out from JOML's column-major elements; normals below
            // use the normal matrix, which has no translation.
            float tx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            float ty = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            float tz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
            float nx = mesh[i + 5], ny = mesh[i + 6], nz = mesh[i + 7];
            vc.addVertex(tx, ty, tz, color, ou, ov, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, light,
                    nm.m00() * nx + nm.m10() * ny + nm.m20() * nz,
                    nm.m01() * nx + nm.m11() * ny + nm.m21() * nz,
                    nm.m02() * nx + nm.m12() * ny + nm.m22() * nz);
        }
    }

    /**
     * Emits vertices in mesh order in white, so the texture gives the only colour.
     */
    static void emit(VertexConsumer vc, PoseStack.Pose pose, float[] mesh, int light, float[] override) {
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        // Tuile de remplacement : tout le maillage prend l'UV du centre de cette tuile de l'atlas.
        float ou = 0, ov = 0;
        if (override != null) { ou = (override[0] + override[2]) / 2; ov = (override[1] + override[3]) / 2; }
        final int stride = 8;
        for (int i = 0; i < mesh.length; i += stride) {
            float x = mesh[i], y = mesh[i + 1], z = mesh[i + 2];
            // Same explicit transform as emitTinted: the pose matrix for positions and the normal
            // matrix for normals.
            float tx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            float ty = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            float tz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
            float nx = mesh[i + 5], ny = mesh[i + 6], nz = mesh[i + 7];
            float rx = nm.m00() * nx + nm.m10() * ny + nm.m20() * nz;
            float ry = nm.m01() * nx + nm.m11() * ny + nm.m21() * nz;
            float rz = nm.m02() * nx + nm.m12() * ny + nm.m22() * nz;
            vc.addVertex(tx, ty, tz, 0xFFFFFFFF,
                    override != null ? ou : mesh[i + 3], override != null ? ov : mesh[i + 4],
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, light, rx, ry, rz);
        }
    }

    // ---- Panonceaux ----

    private void drawDisplays(TrainCarEntity e, CarModel model, PoseStack ps,
                              MultiBufferSource buf, int maxLod) {
        Font font = Minecraft.getInstance().font;
        // Fetched once per car and shared by display kinds 0 and 2.
        String next = ClientRailData.nextStop(e.trainId());
        for (CarModel.Display d : model.displays) {
            // Display kinds 0 and 1 need full detail; kind 2 already shows at LOD 1.
            if (d.kind == 0 && maxLod < 2) continue;
            if (d.kind == 1 && maxLod < 2) continue;
            String text;
            switch (d.kind) {
                case 1 -> text = ClientRailData.speedKmh(e.trainId()) + " km/h";
                // The stop label's prefix is replaced with an arrow behind a fixed banner.
                case 2 -> text = "PAX IMPERIA  " + next.replace("Prochain arrêt : ", "› ");
                default -> text = next; // 0 : prochain arrêt
            }
            // An empty text, such as an empty next-stop string, draws nothing.
            if (text.isEmpty()) continue;
            int w = font.width(text);
            // Shrink-to-fit : le texte est réduit pour tenir dans la largeur maximale.
            float scale = d.px * Math.min(1f, d.maxWidth / Math.max(1, w));
            ps.pushPose();
            ps.translate(d.x, d.y, d.z);
            ps.mulPose(Axis.YP.rotationDegrees(d.yaw));
            ps.mulPose(Axis.XP.rotationDegrees(d.pitch));
            // Y is negated because font glyphs grow downward in their own space.
            ps.scale(scale, -scale, scale);
            // Centred horizontally on the display point, with no shadow, drawn at full brightness,
            // using polygon offset against the surface behind it.
            font.drawInBatch(text, -w / 2f, -4f, d.color, false, ps.last().pose(),
                    buf, Font.DisplayMode.POLYGON_OFFSET, 0, FULL_BRIGHT);
            ps.popPose();
        }
    }

    @Override
    public ResourceLocation getTextureLocation(TrainCarEntity e) {
        // Every part of the car shares the single atlas.
        return ATLAS;
    }
}
