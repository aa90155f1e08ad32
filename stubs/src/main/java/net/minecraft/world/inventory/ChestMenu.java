// Stand-in for the host (Minecraft), written from the mod's calls: a chest-like menu of rows of 9 container
// slots followed by the player's 27 inventory slots and 9 hotbar slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int rows;

    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.rows = rows;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int top = 32 + rows * 18;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, 9 + c + r * 9, 8 + c * 18, top + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, top + 58));
    }

    /** Shift-click: chest slots go to the player (from the hotbar end), player slots go to the chest. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack st = slot.getItem();
        ItemStack before = st.copy();
        int box = rows * 9;
        boolean ok = index < box ? moveItemStackTo(st, box, slots.size(), true) : moveItemStackTo(st, 0, box, false);
        if (!ok) return ItemStack.EMPTY;
        if (st.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
}
