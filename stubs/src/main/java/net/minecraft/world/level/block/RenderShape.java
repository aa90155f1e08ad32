// Stand-in for the host (Minecraft), written from the mod's calls: how a block is drawn.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
