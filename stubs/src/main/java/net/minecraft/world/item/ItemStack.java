// Stand-in for the host (Minecraft), written from the mod's calls: a count of an item with its data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int n) { if (this != EMPTY) count = n; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    /**
     * Reads the item's size only; the game's stack takes a max stack size component first.
     */
    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    /** Takes up to n items off this stack into a new stack. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() { return copyWithCount(getCount()); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty() || n <= 0) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.components.putAll(components);
        return c;
    }

    public boolean is(Item other) { return getItem() == other; }

    /** Membership from the item registry's tag, read from data/<ns>/tags/item/<path>.json on the classpath. */
    public boolean is(TagKey<Item> tag) {
        Holder<Item> h = Holder.direct(getItem());
        return BuiltInRegistries.ITEM.getTag(tag).map(set -> set.contains(h)).orElse(false);
    }

    /**
     * Answers only components set on this stack, null otherwise; the game's stack also answers the
     * item's default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) components.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    /**
     * Ignores a custom name component, which the game's getHoverName shows before the item's name.
     */
    public Component getHoverName() { return getItem().getName(this); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components));
    }

    /** {id, count, components}; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider reg) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("count", count);
        if (!components.isEmpty()) {
            CompoundTag c = new CompoundTag();
            components.forEach((k, v) -> c.put(k.id(), k.save(v)));
            t.put("components", c);
        }
        return t;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider reg, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(t.getString("id")));
        if (it == null || it == Items.AIR) return Optional.empty();
        ItemStack s = new ItemStack(it, Math.max(1, t.getInt("count")));
        CompoundTag c = t.getCompound("components");
        for (DataComponentType<?> k : DataComponents.ALL)
            if (c.contains(k.id())) s.components.put(k, k.load(c.get(k.id())));
        return Optional.of(s);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
