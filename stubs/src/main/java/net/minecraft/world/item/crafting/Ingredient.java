// Stand-in for the host (Minecraft), written from the mod's calls: a test on stacks: any of some items, or the
// items of an item tag.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    /** The matching items, looked up when asked (a tag's members may change with the data). */
    private final Supplier<List<Item>> items;

    private Ingredient(Supplier<List<Item>> items) { this.items = items; }

    public static Ingredient of(ItemLike... items) {
        List<Item> l = new ArrayList<>();
        for (ItemLike i : items) l.add(i.asItem());
        List<Item> fixed = List.copyOf(l);
        return new Ingredient(() -> fixed);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(() -> {
            List<Item> l = new ArrayList<>();
            BuiltInRegistries.ITEM.getTag(tag).ifPresent(set -> {
                for (Item it : BuiltInRegistries.ITEM) if (set.contains(Holder.direct(it))) l.add(it);
            });
            return l;
        });
    }

    /** One stack of each matching item. */
    public ItemStack[] getItems() {
        return items.get().stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack s) {
        if (s == null || s.isEmpty()) return false;
        return items.get().contains(s.getItem());
    }
}
