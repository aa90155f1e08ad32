// Stand-in for the host (Minecraft), written from the mod's calls: the render camera, its position and facing.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    /** Places the camera; yaw and pitch in degrees, as an entity's view. */
    public void setup(Vec3 pos, float yRot, float xRot) {
        position = pos;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0f);
    }

    public Vec3 getPosition() { return position; }

    public Quaternionf rotation() { return rotation; }
}
