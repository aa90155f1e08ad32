// Stand-in for the host (Minecraft), written from the mod's calls: a container that keeps its stacks in a list.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener l) {
        if (listeners == null) listeners = new ArrayList<>();
        listeners.add(l);
    }

    @Override public int getContainerSize() { return items.length; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : items) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack s = getItem(slot);
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) items[slot] = ItemStack.EMPTY;
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // An out-of-range slot gives EMPTY here, while Minecraft reads its list directly and
        // throws.
        ItemStack s = getItem(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items[slot] = ItemStack.EMPTY;
        return s;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Minecraft also caps the stack's count at the container's limit for it before setChanged,
        // while this stub stores the stack as given.
        items[slot] = stack;
        setChanged();
    }

    /** Merges the stack into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            ItemStack s = items[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, rest)) {
                int move = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                if (move > 0) { s.grow(move); rest.shrink(move); }
            }
        }
        for (int i = 0; i < items.length && !rest.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                // Minecraft moves the whole rest into the first empty slot, while this stub splits
                // it over several empty slots by max stack size.
                items[i] = rest.split(rest.getMaxStackSize());
            }
        }
        if (rest.getCount() != stack.getCount()) setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    /** Takes up to count of the item out of the slots; returns what was taken. */
    public ItemStack removeItemType(Item item, int count) {
        ItemStack out = new ItemStack(item, 0);
        for (int i = items.length - 1; i >= 0 && out.getCount() < count; i--) {
            ItemStack s = items[i];
            if (s.isEmpty() || s.getItem() != item) continue;
            ItemStack part = removeItem(i, count - out.getCount());
            if (out.getCount() == 0) out = part;
            else out.grow(part.getCount());
        }
        return out.getCount() == 0 ? ItemStack.EMPTY : out;
    }

    @Override
    public void setChanged() {
        if (listeners != null) for (ContainerListener l : listeners) l.containerChanged(this);
    }

    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public void clearContent() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        setChanged();
    }

    /** Non-empty stacks with their slot index. */
    public ListTag createTag(HolderLookup.Provider reg) {
        // Minecraft writes no Slot keys, and its fromTag re-adds the stacks through addItem,
        // packing them together; this stub keeps each slot index.
        ListTag l = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            CompoundTag t = (CompoundTag) items[i].save(reg);
            t.putInt("Slot", i);
            l.add(t);
        }
        return l;
    }

    public void fromTag(ListTag list, HolderLookup.Provider reg) {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
        for (Tag t : list) {
            int slot = ((CompoundTag) t).getInt("Slot");
            if (slot >= 0 && slot < items.length) items[slot] = ItemStack.parse(reg, t).orElse(ItemStack.EMPTY);
        }
    }

    /** Called back when the container changes. */
    public interface ContainerListener {
        void containerChanged(Container c);
    }
}
