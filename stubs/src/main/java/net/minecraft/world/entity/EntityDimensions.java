// Stand-in for the host (Minecraft), written from the mod's calls: an entity's width and height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public record EntityDimensions(float width, float height, boolean fixed) {
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, true); }

    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, false); }

    /** Box centred on x/z, standing on y. */
    public AABB makeBoundingBox(double x, double y, double z) {
        double w = width / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + height, z + w);
    }
}
