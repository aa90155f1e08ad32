// Stand-in for the host (Minecraft), written from the mod's calls: entity rendering context (the camera).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public Camera camera = new Camera();

    /** Squared distance from the camera to the entity. */
    public double distanceToSqr(Entity e) {
        double dx = e.getX() - camera.getPosition().x;
        double dy = e.getY() - camera.getPosition().y;
        double dz = e.getZ() - camera.getPosition().z;
        return dx * dx + dy * dy + dz * dz;
    }
}
