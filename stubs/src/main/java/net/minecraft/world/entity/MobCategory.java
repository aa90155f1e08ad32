// Stand-in for the host (Minecraft), written from the mod's calls: the spawn category of an entity type.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
