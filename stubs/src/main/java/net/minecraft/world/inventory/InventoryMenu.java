// Stand-in for the host (Minecraft), written from the mod's calls: the player's own menu, with its 2x2
// crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Lists only the 2x2 grid as slots 0-3, then inventory and hotbar; Minecraft's menu also puts a
 * result slot first and has armour and off-hand slots.
 */
public class InventoryMenu extends AbstractContainerMenu {
    private final Grid craftSlots = new Grid();
    private final Player owner;

    public InventoryMenu(Inventory inv, Player owner) {
        super(null, 0);
        this.owner = owner;
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, 9 + c + r * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 142));
    }

    public CraftingContainer getCraftSlots() { return craftSlots; }

    /** Shift-click: grid to inventory, inventory to grid. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack st = slot.getItem();
        ItemStack before = st.copy();
        boolean ok = index < 4 ? moveItemStackTo(st, 4, slots.size(), false) : moveItemStackTo(st, 0, 4, false);
        if (!ok) return ItemStack.EMPTY;
        if (st.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override public boolean stillValid(Player player) { return player == owner; }

    private static final class Grid extends SimpleContainer implements CraftingContainer {
        Grid() { super(4); }
    }
}
