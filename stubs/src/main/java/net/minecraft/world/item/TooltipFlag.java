// Stand-in for the host (Minecraft), written from the mod's calls: whether a tooltip shows advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
}
