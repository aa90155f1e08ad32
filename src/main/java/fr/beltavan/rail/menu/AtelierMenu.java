/*
 * Builds the workshop screen's server and client menus. Slots are added in a fixed order: indices
 * 0–17 are the two input rows, 18 is the take-only output, 19–45 are the main inventory and 46–54
 * are the hotbar. ContainerData holds 19 synchronized ints: recipe, remaining seconds, state, then
 * 16 delivery counters. The server constructor binds the block entity's own containers and data.
 * The client constructor reads the position from the opening buffer and builds empty containers
 * that synchronization then fills.
 */
package fr.beltavan.rail.menu;

import fr.beltavan.rail.block.AtelierBlockEntity;
import fr.beltavan.rail.registry.ModBlocks;
import fr.beltavan.rail.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Menu de l'atelier : 18 cases d'entrée, une case de sortie et l'inventaire du joueur.
 *  Les données synchronisées : recette, secondes restantes, état, puis 16 compteurs de livraison. */
public class AtelierMenu extends AbstractContainerMenu {

    /**
     * Pixel positions of the input grid, the output slot and the top inventory row on the screen.
     */
    public static final int IN_X = 8, IN_Y = 108, OUT_X = 196, OUT_Y = 108, INV_Y = 158;

    /**
     * Public because the workshop packet handler reads it to find the block entity.
     */
    public final BlockPos pos;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * The client-side constructor reads the block position first from the opening buffer. It
     * allocates 19 data slots to match the server's layout.
     */
    public AtelierMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, buf.readBlockPos(), new SimpleContainer(18),
            new SimpleContainer(1), new SimpleContainerData(19),
            ContainerLevelAccess.NULL);
    }

    /**
     * The server-side constructor shares the block entity's containers and data, so slot edits act
     * on the workshop itself.
     */
    public AtelierMenu(int id, Inventory inv, AtelierBlockEntity be) {
        this(id, inv, be.getBlockPos(), be.input, be.output, be.data,
            ContainerLevelAccess.create(be.getLevel(), be.getBlockPos()));
    }

    private AtelierMenu(int id, Inventory inv, BlockPos pos, Container cont, Container out,
                        ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.ATELIER.get(), id);
        this.pos = pos; this.data = data; this.access = access;
        // Input slot c + r*9 sits at column c, row r. For example, index 10 is row 1, column 1, at
        // (26, 126).
        for (int r = 0; r < 2; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(cont, c + r * 9, IN_X + c * 18, IN_Y + r * 18));
        // The output slot refuses placement, both by hand and by shift-click.
        addSlot(new Slot(out, 0, OUT_X, OUT_Y) {
            @Override public boolean mayPlace(ItemStack s) { return false; } // sortie : retrait seul
        });
        // Main inventory indices 9–35 form three rows. The hotbar (0–8) is drawn 58 pixels below
        // the first row.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inv, 9 + c + r * 9, 8 + c * 18, INV_Y + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, INV_Y + 58));
        // Registers the 19 values for syncing to the client; the getters below read them.
        addDataSlots(data);
    }

    public int recipe() { return data.get(0); }
    public int remainingSeconds() { return data.get(1); }
    public int state() { return data.get(2); }
    /** Compteur de livraison de la recette i (0 au-delà des 16 suivies). */
    public int delivered(int i) {
        // Counter i sits at data index 3 + i, so delivered(2) reads index 5.
        return i < 16 ? data.get(3 + i) : 0;
    }

    @Override public boolean stillValid(Player player) {
        // Closes the menu once the block is no longer a workshop or the player is too far from it.
        return AbstractContainerMenu.stillValid(access, player, ModBlocks.ATELIER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack st = slot.getItem();
        ItemStack copy = st.copy();
        // 19 is the number of workshop slots: 18 inputs plus the output.
        int box = 19;
        if (index < box) {
            // Moves from workshop to player slots, filling from the end (hotbar first).
            if (!moveItemStackTo(st, box, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(st, 0, 18, false)) return ItemStack.EMPTY;
        // Returning EMPTY when nothing moved ends the shift-click transfer. Otherwise the copy of
        // the original stack is returned.
        if (st.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
