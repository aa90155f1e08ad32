package fr.beltavan.rail.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Primitives de dessin partagées par les rendus d'hologrammes. */
final class HoloDraw {

    private HoloDraw() {}

    /** Ruban horizontal de demi-largeur {@code hw} entre deux points, dessiné sur ses deux faces. */
    static void ribbon(VertexConsumer q, PoseStack.Pose pose, Vec3 a, Vec3 b, double hw,
                       float r, float g, float bl, float al) {
        Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
        if (d.lengthSqr() < 1e-8) return;
        d = d.normalize();
        Vec3 n = new Vec3(-d.z * hw, 0, d.x * hw);
        Vec3 a0 = a.subtract(n), a1 = a.add(n), b0 = b.subtract(n), b1 = b.add(n);
        q.addVertex(pose, (float) a0.x, (float) a0.y, (float) a0.z).setColor(r, g, bl, al);
        q.addVertex(pose, (float) b0.x, (float) b0.y, (float) b0.z).setColor(r, g, bl, al);
        q.addVertex(pose, (float) b1.x, (float) b1.y, (float) b1.z).setColor(r, g, bl, al);
        q.addVertex(pose, (float) a1.x, (float) a1.y, (float) a1.z).setColor(r, g, bl, al);
        // face inverse : même quad, sommets en ordre inversé
        q.addVertex(pose, (float) a1.x, (float) a1.y, (float) a1.z).setColor(r, g, bl, al);
        q.addVertex(pose, (float) b1.x, (float) b1.y, (float) b1.z).setColor(r, g, bl, al);
        q.addVertex(pose, (float) b0.x, (float) b0.y, (float) b0.z).setColor(r, g, bl, al);
        q.addVertex(pose, (float) a0.x, (float) a0.y, (float) a0.z).setColor(r, g, bl, al);
    }

    /** Point décalé de {@code lat} blocs depuis {@code a}, perpendiculairement à a→b ({@code a} si l'arête est nulle à plat). */
    static Vec3 side(Vec3 a, Vec3 b, double lat) {
        Vec3 d = new Vec3(b.x - a.x, 0, b.z - a.z);
        if (d.lengthSqr() < 1e-8) return a;
        d = d.normalize();
        return a.add(-d.z * lat, 0, d.x * lat);
    }

    /** Segment de ligne entre deux points du monde, normale orientée le long du segment. */
    static void line(VertexConsumer vc, PoseStack.Pose pose,
                     Vec3 a, Vec3 b, float r, float g, float bl, float al) {
        Vec3 d = b.subtract(a);
        if (d.lengthSqr() < 1e-10) return;
        d = d.normalize();
        vc.addVertex(pose, (float) a.x, (float) a.y, (float) a.z)
                .setColor(r, g, bl, al).setNormal(pose, (float) d.x, (float) d.y, (float) d.z);
        vc.addVertex(pose, (float) b.x, (float) b.y, (float) b.z)
                .setColor(r, g, bl, al).setNormal(pose, (float) d.x, (float) d.y, (float) d.z);
    }

    /** Étiquette texte face à la caméra, lisible à toute distance via {@code SEE_THROUGH}. */
    static void label(MultiBufferSource buffers, Camera cam, Vec3 worldPos, String text, int color) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 c = cam.getPosition();
        double dist = worldPos.distanceTo(c);
        float s = (float) (0.030 * Math.max(1.5, dist / 7.0));
        PoseStack ps = new PoseStack();
        ps.translate(worldPos.x - c.x, worldPos.y - c.y, worldPos.z - c.z);
        ps.mulPose(cam.rotation());
        ps.scale(s, -s, s);
        Font f = mc.font;
        var t = Component.literal(text);
        float x = -f.width(t) / 2f;
        int bg = (int) (mc.options.getBackgroundOpacity(0.35f) * 255f) << 24;
        f.drawInBatch(t, x, 0, color, false, ps.last().pose(), buffers,
                Font.DisplayMode.SEE_THROUGH, bg, LightTexture.FULL_BRIGHT);
    }

    /** Hauteur du terrain client en (x,z) ; NaN si le monde ou le chunk n'est pas chargé. */
    static double ground(double x, double z) {
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return Double.NaN;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        if (!lvl.hasChunk(bx >> 4, bz >> 4)) return Double.NaN;
        return lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
    }

    /** Couleur d'une marque de règlement : 1 violet, 2 bleu, sinon orange. */
    static float[] markColor(byte m) {
        return switch (m) {
            case 1 -> new float[]{0.72f, 0.38f, 1.0f};
            case 2 -> new float[]{0.30f, 0.62f, 1.0f};
            default -> new float[]{1.0f, 0.62f, 0.15f};
        };
    }
}
