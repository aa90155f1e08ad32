// Stand-in for the host (Minecraft), written from the mod's calls: an entity's body pose.
package net.minecraft.world.entity;

public enum Pose {
    STANDING
}
