// Stand-in for the host (Minecraft), written from the mod's calls: view frustum test for world boxes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection planes;
    private double camX, camY, camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        planes = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    /** Camera position; boxes are tested relative to it. */
    public void prepare(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    public boolean isVisible(AABB b) {
        return planes.testAab((float) (b.minX - camX), (float) (b.minY - camY), (float) (b.minZ - camZ),
                (float) (b.maxX - camX), (float) (b.maxY - camY), (float) (b.maxZ - camZ));
    }
}
