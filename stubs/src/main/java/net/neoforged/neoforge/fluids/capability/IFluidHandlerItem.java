// Stand-in for the host (NeoForge), written from the mod's calls: the fluid handler of an item stack (its container may change, e.g. a bucket).
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
