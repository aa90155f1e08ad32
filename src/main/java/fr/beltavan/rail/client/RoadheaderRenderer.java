/*
 * Draws the roadheader, a tunnelling machine, from shared procedural meshes, turned by the
 * interpolated yaw. One distance test picks both the body and the drum meshes, and the drums spin
 * about the head pivot while the machine works. The beacon and glow parts use world light outside
 * auto mode and move to the full-bright eyes render type in auto. The frustum test uses an
 * enlarged box so the machine isn't culled while its hitbox is off screen.
 */
package fr.beltavan.rail.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.beltavan.rail.RailClientConfig;
import fr.beltavan.rail.client.model.RoadheaderModel;
import fr.beltavan.rail.entity.RoadheaderEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Rendu du tunnelier : silhouette procédurale + tambours qui tournent au
 *  travail. Le lacet est interpolé depuis celui de l'entité. */
public class RoadheaderRenderer extends EntityRenderer<RoadheaderEntity> {

    private static final int FULL_BRIGHT = 0xF000F0;

    public RoadheaderRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.6F;
    }

    /**
     * The box grows by 7.5 on each horizontal side and 1.5 vertically, so it is 15 blocks wider
     * and 3 taller than the hitbox.
     */
    @Override
    public boolean shouldRender(RoadheaderEntity e, Frustum f, double x, double y, double z) {
        // Boîte élargie : le modèle dépasse la hitbox.
        return f.isVisible(e.getBoundingBox().inflate(7.5, 1.5, 7.5));
    }

    @Override
    public void render(RoadheaderEntity e, float entityYaw, float pt, PoseStack ps,
                       MultiBufferSource buf, int light) {
        RoadheaderModel m = RoadheaderModel.get();
        float yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot());

        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(TrainCarRenderer.ATLAS));
        double d2 = this.entityRenderDispatcher.distanceToSqr(e);
        double far = RailClientConfig.detailDistance();
        // Computed once, so the body and drums always switch detail level together.
        boolean isFar = d2 > far * far;
        TrainCarRenderer.emit(vc, ps.last(), isFar ? m.bodyFar : m.body, light, null);

        ps.pushPose();
        // 14 degrees per tick, about 25.7 ticks per turn; tick 20 with partial 0 gives 280
        // degrees.
        float spin = e.working() ? (e.tickCount + pt) * 14.0F : 0.0F;
        // No translate back follows, so the drums are emitted relative to the pivot (0, headY,
        // headZ) and spin around it.
        ps.translate(0, m.headY, m.headZ);
        ps.mulPose(Axis.XP.rotationDegrees(spin));
        TrainCarRenderer.emit(vc, ps.last(), isFar ? m.drumsFar : m.drums, light, null);
        ps.popPose();

        // The blink is lit for ticks 0 to 5 and dark for 6 to 11, a 12-tick cycle, only in auto
        // mode.
        boolean lit = e.auto() && (e.tickCount / 6 % 2 == 0);
        if (!lit) TrainCarRenderer.emit(vc, ps.last(), m.beacon, light, null);
        // The glow gets world light only outside auto; in auto it is drawn full-bright below
        // instead, so it is emitted exactly once either way.
        if (!e.auto()) TrainCarRenderer.emit(vc, ps.last(), m.glow, light, null);

        // Émissifs en pleine lumière en mode auto (phare clignotant).
        if (e.auto()) {
            VertexConsumer glow = buf.getBuffer(RenderType.eyes(TrainCarRenderer.ATLAS));
            TrainCarRenderer.emit(glow, ps.last(), m.glow, FULL_BRIGHT, null);
            if (lit) TrainCarRenderer.emit(glow, ps.last(), m.beacon, FULL_BRIGHT, null);
        }

        ps.popPose();
        // Runs after the outer pop, so the base renderer's extras use the unrotated stack.
        super.render(e, entityYaw, pt, ps, buf, light);
    }

    @Override public ResourceLocation getTextureLocation(RoadheaderEntity e) { return TrainCarRenderer.ATLAS; }
}
