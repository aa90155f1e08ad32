// Stand-in for the host (NeoForge), written from the mod's calls: several item handlers numbered one after the other.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

public class CombinedInvWrapper implements IItemHandlerModifiable {
    private final IItemHandlerModifiable[] handlers;

    public CombinedInvWrapper(IItemHandlerModifiable... handlers) { this.handlers = handlers; }

    /** The handler holding a global slot, and the slot's index in it. */
    private int handlerOf(int slot) {
        // Slot counts are summed again on each call here, so a handler that changes size is seen
        // at once; NeoForge's wrapper fixes its slot counts when it is constructed.
        for (int i = 0; i < handlers.length; i++) {
            if (slot < handlers[i].getSlots()) return i;
            slot -= handlers[i].getSlots();
        }
        return -1;
    }

    private int local(int slot, int h) {
        for (int i = 0; i < h; i++) slot -= handlers[i].getSlots();
        return slot;
    }

    @Override
    public int getSlots() {
        int n = 0;
        for (IItemHandlerModifiable h : handlers) n += h.getSlots();
        return n;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        int h = handlerOf(slot);
        return h < 0 ? ItemStack.EMPTY : handlers[h].getStackInSlot(local(slot, h));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int h = handlerOf(slot);
        return h < 0 ? stack : handlers[h].insertItem(local(slot, h), stack, simulate);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int h = handlerOf(slot);
        return h < 0 ? ItemStack.EMPTY : handlers[h].extractItem(local(slot, h), amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        int h = handlerOf(slot);
        return h < 0 ? 0 : handlers[h].getSlotLimit(local(slot, h));
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int h = handlerOf(slot);
        return h >= 0 && handlers[h].isItemValid(local(slot, h), stack);
    }

    @Override
    public void setStackInSlot(int slot, ItemStack stack) {
        int h = handlerOf(slot);
        if (h >= 0) handlers[h].setStackInSlot(local(slot, h), stack);
    }
}
