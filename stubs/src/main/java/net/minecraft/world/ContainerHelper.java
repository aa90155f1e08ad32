// Stand-in for the host (Minecraft), written from the mod's calls: saves and loads a list of stacks in an NBT compound.
package net.minecraft.world;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider reg) {
        ListTag l = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            CompoundTag t = (CompoundTag) s.save(reg);
            // Slot is written as an int here, while Minecraft writes a byte and reads it back
            // masked to 0-255.
            t.putInt("Slot", i);
            l.add(t);
        }
        tag.put("Items", l);
        return tag;
    }

    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider reg) {
        for (Tag t : tag.getList("Items", Tag.TAG_COMPOUND)) {
            int slot = ((CompoundTag) t).getInt("Slot");
            if (slot >= 0 && slot < items.size()) items.set(slot, ItemStack.parse(reg, t).orElse(ItemStack.EMPTY));
        }
    }
}
