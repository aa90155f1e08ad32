// Stand-in for the host (Minecraft), written from the mod's calls: what moves an entity.
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
