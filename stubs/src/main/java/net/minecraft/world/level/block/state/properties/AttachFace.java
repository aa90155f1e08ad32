// Stand-in for the host (Minecraft), written from the mod's calls: the face a lever-like block hangs on.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace { FLOOR, WALL, CEILING }
