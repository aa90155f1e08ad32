// Stand-in for the host (Minecraft), written from the mod's calls: a menu of slots with the stack held on the
// cursor, handling pickup and shift clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<ContainerData> dataSlots = new ArrayList<>();
    @Nullable private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) { dataSlots.add(data); }

    /** Sets a synced value by its index across the menu's data sets (the client receives them so). */
    public void setData(int id, int value) {
        for (ContainerData d : dataSlots) {
            if (id < d.getCount()) {
                d.set(id, value);
                return;
            }
            id -= d.getCount();
        }
    }

    /** The host's menu sync: the client's copy of this menu gets copies of its slot contents and its synced values. */
    public void sendTo(AbstractContainerMenu client) {
        for (int i = 0; i < slots.size() && i < client.slots.size(); i++) client.slots.get(i).set(slots.get(i).getItem().copy());
        int k = 0;
        for (ContainerData d : dataSlots)
            for (int i = 0; i < d.getCount(); i++) client.setData(k++, d.get(i));
        client.setCarried(carried.copy());
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** The block at the menu's position is still that block and the player is within 8 blocks of it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /** Closing the menu gives the cursor stack back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) player.getInventory().placeItemBackInInventory(carried);
        carried = ItemStack.EMPTY;
    }

    /**
     * QUICK_MOVE shift-clicks the slot (repeating while the same item keeps moving); PICKUP with
     * button 0 takes, drops or swaps the whole stack, button 1 half of it or a single item.
     */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (type == ClickType.QUICK_MOVE) {
            if (!slot.mayPickup(player)) return;
            for (int guard = 0; guard < 64; guard++) {
                ItemStack moved = quickMoveStack(player, slotId);
                if (moved.isEmpty() || slot.getItem().getItem() != moved.getItem()) break;
            }
            return;
        }
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (carried.isEmpty() || !slot.mayPlace(carried)) return;
            int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.split(n));
        } else if (carried.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            carried = slot.remove(n);
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                int n = Math.min(room, button == 0 ? carried.getCount() : 1);
                if (n > 0) {
                    inSlot.grow(n);
                    carried.shrink(n);
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                ItemStack taken = inSlot;
                slot.set(carried);
                carried = taken;
            }
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
        slot.setChanged();
    }

    /**
     * Moves the stack into slots [start, end) (from the end if reverse): first onto stacks of the
     * same item, then into empty slots that accept it. True if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack there = slot.getItem();
                if (pass == 0) {
                    if (there.isEmpty() || !ItemStack.isSameItemSameComponents(there, stack)) continue;
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(there) - there.getCount());
                    if (n <= 0) continue;
                    there.grow(n);
                    stack.shrink(n);
                    slot.setChanged();
                } else {
                    if (!there.isEmpty() || !slot.mayPlace(stack)) continue;
                    slot.set(stack.split(slot.getMaxStackSize(stack)));
                }
                moved = true;
            }
        }
        return moved;
    }
}
