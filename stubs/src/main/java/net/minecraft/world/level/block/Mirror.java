// Stand-in for the host (Minecraft), written from the mod's calls: a mirroring of a structure.
package net.minecraft.world.level.block;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
