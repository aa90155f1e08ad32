// Stand-in for the host (Minecraft), written from the mod's calls: a quarter-turn rotation of a structure.
package net.minecraft.world.level.block;

public enum Rotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
