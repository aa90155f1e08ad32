// Stand-in for the host (Minecraft), written from the mod's calls: a player's 36 main slots (0-8 the hotbar),
// 4 armour slots and the off-hand slot, as one 41-slot container.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int MAIN = 36, ARMOR = 4, OFFHAND_SLOT = 40;

    public final Player player;
    /** Selected hotbar slot, 0-8: the main hand. */
    public int selected;
    private final ItemStack[] slots = new ItemStack[MAIN + ARMOR + 1];

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    public ItemStack getSelected() { return slots[selected]; }

    /**
     * Merges the stack into matching main slots (hotbar first), then empty ones; the stack shrinks by
     * what went in. True if anything went in. In creative the stack is taken whole.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        if (player.getAbilities().instabuild) {
            addInto(stack);
            stack.setCount(0);
            return true;
        }
        addInto(stack);
        return stack.getCount() < before;
    }

    private void addInto(ItemStack stack) {
        for (int i = 0; i < MAIN && !stack.isEmpty(); i++) {
            ItemStack s = slots[i];
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                if (move > 0) { s.grow(move); stack.shrink(move); }
            }
        }
        for (int i = 0; i < MAIN && !stack.isEmpty(); i++)
            if (slots[i].isEmpty()) slots[i] = stack.split(stack.getMaxStackSize());
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        addInto(stack);
        if (!stack.isEmpty()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack.copy()));
            stack.setCount(0);
        }
    }

    /**
     * Counts (max 0) or removes up to max (max &lt; 0: all) of the matching items, in this inventory
     * and then the given crafting grid; returns the count found or removed.
     */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container craft) {
        int n = clear(this, test, max, 0);
        return clear(craft, test, max, n);
    }

    private static int clear(Container c, Predicate<ItemStack> test, int max, int done) {
        int n = done;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            if (max == 0) { n += s.getCount(); continue; }
            int take = max < 0 ? s.getCount() : Math.min(s.getCount(), max - n);
            if (take <= 0) break;
            s.shrink(take);
            if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
            n += take;
        }
        return n;
    }

    @Override public int getContainerSize() { return slots.length; }

    @Override
    public boolean isEmpty() {
        for (ItemStack s : slots) if (!s.isEmpty()) return false;
        return true;
    }

    @Override public ItemStack getItem(int i) { return i >= 0 && i < slots.length ? slots[i] : ItemStack.EMPTY; }

    @Override
    public ItemStack removeItem(int i, int amount) {
        ItemStack s = getItem(i);
        if (s.isEmpty()) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) slots[i] = ItemStack.EMPTY;
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int i) {
        ItemStack s = getItem(i);
        slots[i] = ItemStack.EMPTY;
        return s;
    }

    @Override public void setItem(int i, ItemStack stack) { slots[i] = stack; }

    @Override public void setChanged() {}

    @Override public boolean stillValid(Player p) { return p == player; }

    @Override public void clearContent() { java.util.Arrays.fill(slots, ItemStack.EMPTY); }
}
