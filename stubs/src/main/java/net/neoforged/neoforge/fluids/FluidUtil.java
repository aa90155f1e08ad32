// Stand-in for the host (NeoForge), written from the mod's calls: fluid handlers of held items (buckets) and the
// exchange between a held container and a tank.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public final class FluidUtil {
    private static final int BUCKET = 1000;

    private FluidUtil() {}

    /** Buckets (empty, water, lava) handle fluid, one bucket's worth at a time. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        Item it = stack.getItem();
        if (stack.getCount() != 1 && !stack.isEmpty()) stack = stack.copyWithCount(1);
        // Only the three vanilla buckets get a handler here; NeoForge looks up the item's fluid
        // handler capability, so any item that provides one qualifies.
        if (it == Items.BUCKET || it == Items.WATER_BUCKET || it == Items.LAVA_BUCKET) return Optional.of(new Bucket(stack));
        return Optional.empty();
    }

    /**
     * Fills one held container from the handler, or else empties it into the handler; the resulting
     * container replaces it in the hand (or goes to the inventory). In creative the hand is unchanged.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        Optional<IFluidHandlerItem> found = getFluidHandler(held.copyWithCount(1));
        if (found.isEmpty()) return false;
        IFluidHandlerItem item = found.get();
        // Filling the held container is tried before emptying it, as in NeoForge; unlike NeoForge,
        // no fill or empty sound is played.
        if (!transfer(handler, item) && !transfer(item, handler)) return false;
        if (!player.getAbilities().instabuild) {
            held.shrink(1);
            if (held.isEmpty()) player.setItemInHand(hand, item.getContainer());
            else player.getInventory().placeItemBackInInventory(item.getContainer());
        }
        return true;
    }

    /** Moves as much as both sides take whole; false if nothing can move. */
    private static boolean transfer(IFluidHandler from, IFluidHandler to) {
        FluidStack offered = from.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return false;
        int accepted = to.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return false;
        FluidStack moved = from.drain(offered.copyWithAmount(accepted), IFluidHandler.FluidAction.SIMULATE);
        if (moved.isEmpty() || to.fill(moved, IFluidHandler.FluidAction.SIMULATE) != moved.getAmount()) return false;
        to.fill(from.drain(moved, IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
        return true;
    }

    private static final class Bucket implements IFluidHandlerItem {
        private ItemStack container;

        Bucket(ItemStack container) { this.container = container; }

        private FluidStack content() {
            Item it = container.getItem();
            if (it == Items.WATER_BUCKET) return new FluidStack(Fluids.WATER, BUCKET);
            if (it == Items.LAVA_BUCKET) return new FluidStack(Fluids.LAVA, BUCKET);
            return FluidStack.EMPTY;
        }

        private static Item filled(Fluid f) {
            // Only water and lava map to a filled bucket here; NeoForge's bucket handler uses each
            // fluid's own bucket item, so fluids with their own buckets fill too.
            return f == Fluids.WATER ? Items.WATER_BUCKET : f == Fluids.LAVA ? Items.LAVA_BUCKET : null;
        }

        @Override public ItemStack getContainer() { return container; }

        @Override public boolean isFluidValid(int tank, FluidStack stack) { return filled(stack.getFluid()) != null; }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (container.getItem() != Items.BUCKET || resource.getAmount() < BUCKET || !isFluidValid(0, resource)) return 0;
            if (action.execute()) container = new ItemStack(filled(resource.getFluid()));
            return BUCKET;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidStack.isSameFluid(resource, content()) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack c = content();
            if (c.isEmpty() || maxDrain < BUCKET) return FluidStack.EMPTY;
            if (action.execute()) container = new ItemStack(Items.BUCKET);
            return c;
        }
    }
}
