// Stand-in for the host (Minecraft), written from the mod's calls: a crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public interface CraftingContainer extends Container {
}
