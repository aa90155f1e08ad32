// Stand-in for the host (Minecraft), written from the mod's calls: which half a slab fills.
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
