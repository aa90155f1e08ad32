// Stand-in for the host (NeoForge), written from the mod's calls: an item handler over a container's slots.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class InvWrapper implements IItemHandlerModifiable {
    private final Container inv;

    public InvWrapper(Container inv) { this.inv = inv; }

    @Override public int getSlots() { return inv.getContainerSize(); }

    @Override public ItemStack getStackInSlot(int slot) { return inv.getItem(slot); }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        ItemStack there = inv.getItem(slot);
        int limit = Math.min(getSlotLimit(slot), stack.getMaxStackSize());
        if (!there.isEmpty() && !ItemStack.isSameItemSameComponents(there, stack)) return stack;
        int n = Math.min(stack.getCount(), limit - there.getCount());
        if (n <= 0) return stack;
        if (!simulate) {
            if (there.isEmpty()) inv.setItem(slot, stack.copyWithCount(n));
            else {
                there.grow(n);
                inv.setChanged();
            }
        }
        return n == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - n);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack there = inv.getItem(slot);
        if (amount <= 0 || there.isEmpty()) return ItemStack.EMPTY;
        int n = Math.min(amount, there.getCount());
        if (simulate) return there.copyWithCount(n);
        ItemStack out = inv.removeItem(slot, n);
        inv.setChanged();
        return out;
    }

    /**
     * Fixed at 99 here for every slot; NeoForge's InvWrapper returns the container's
     * getMaxStackSize.
     */
    @Override public int getSlotLimit(int slot) { return 99; }

    /**
     * Accepts any stack here; NeoForge's InvWrapper asks the container's canPlaceItem.
     */
    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }

    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.setItem(slot, stack); }
}
