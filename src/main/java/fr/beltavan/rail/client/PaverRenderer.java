/*
 * Draws the road paver each frame from shared procedural meshes. The pose stack is turned by the
 * interpolated yaw, then it emits the body (a lighter mesh beyond the detail distance), a screed
 * matching the laid road's width, the auger spun about its own axis, and the beacon and glowing
 * parts. Every mesh goes through TrainCarRenderer.emit on the same atlas, with cutout for lit
 * parts and the eyes render type for full-bright ones.
 */
package fr.beltavan.rail.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.beltavan.rail.RailClientConfig;
import fr.beltavan.rail.client.model.PaverModel;
import fr.beltavan.rail.entity.RoadPaverEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Rendu du finisseur (silhouette procédurale), suit le cap en interpolé. La
 *  largeur s'ajuste à celle de la route posée (screedWidth) ; la vis est couchée
 *  perpendiculairement à la chaussée et ne tourne qu'au travail. */
public class PaverRenderer extends EntityRenderer<RoadPaverEntity> {

    /**
     * Passed as the light value for the emissive parts in place of the world light the entity
     * receives.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    public PaverRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 1.4F;
    }

    @Override
    public void render(RoadPaverEntity e, float entityYaw, float pt, PoseStack ps,
                       MultiBufferSource buf, int light) {
        PaverModel m = PaverModel.get();
        // Blends from last tick's yaw to the current one by the partial tick, taking the short way
        // around the circle.
        float yaw = Mth.rotLerp(pt, e.yRotO, e.getYRot());

        ps.pushPose();
        ps.mulPose(Axis.YP.rotationDegrees(-yaw));

        VertexConsumer vc = buf.getBuffer(RenderType.entityCutout(TrainCarRenderer.ATLAS));
        double d2 = this.entityRenderDispatcher.distanceToSqr(e);
        double far = RailClientConfig.detailDistance();
        // The far body is used only when the model has one and the squared camera distance exceeds
        // the squared detail distance (a detail distance of 32 gives a limit of 1024).
        TrainCarRenderer.emit(vc, ps.last(), (m.bodyFar != null && d2 > far * far) ? m.bodyFar : m.body, light, null);

        // En mode auto, largeur ajustée à la route posée (2,5 au minimum).
        float w = e.auto() ? Math.max(2.5F, e.screedWidth()) : 2.5F;
        // The width picks a matching screed mesh and auger together, so the two always share one
        // size.
        PaverModel.Screed sc = m.screed(w);
        TrainCarRenderer.emit(vc, ps.last(), sc.mesh(), light, null);

        // Vis : couchée perpendiculaire, étalée à la chaussée, tourne si travail.
        ps.pushPose();
        // 18 degrees per tick, one full turn every 20 ticks; tick 10 with partial 0.5 gives 189
        // degrees. The value is 0 when idle, so the auger stands still.
        float spin = e.working() ? (e.tickCount + pt) * 18.0F : 0.0F;
        // Moving to the auger axis (y 0.3, z -1.97), rotating about X, then moving back makes the
        // spin happen around that axis rather than the entity origin.
        ps.translate(0.0F, 0.3F, -1.97F);
        ps.mulPose(Axis.XP.rotationDegrees(spin));
        ps.translate(0.0F, -0.3F, 1.97F);
        TrainCarRenderer.emit(vc, ps.last(), sc.auger(), light, null);
        ps.popPose();

        // The blink is lit for ticks 0 to 5 and dark for 6 to 11, a 12-tick cycle, and only in
        // auto mode; outside auto the beacon always gets world light.
        boolean lit = e.auto() && (e.tickCount / 6 % 2 == 0);
        if (!lit) TrainCarRenderer.emit(vc, ps.last(), m.beacon, light, null);
        if (e.auto()) {
            VertexConsumer glow = buf.getBuffer(RenderType.eyes(TrainCarRenderer.ATLAS));
            TrainCarRenderer.emit(glow, ps.last(), m.glow, FULL_BRIGHT, null);
            if (lit) TrainCarRenderer.emit(glow, ps.last(), m.beacon, FULL_BRIGHT, null);
        }

        ps.popPose();
        // Runs after the outer pop, so the base renderer's extras use the unrotated stack.
        super.render(e, entityYaw, pt, ps, buf, light);
    }

    @Override public ResourceLocation getTextureLocation(RoadPaverEntity e) { return TrainCarRenderer.ATLAS; }
}
