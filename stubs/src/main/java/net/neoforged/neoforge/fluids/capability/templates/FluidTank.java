// Stand-in for the host (NeoForge), written from the mod's calls: a single tank with a capacity in mB.
package net.neoforged.neoforge.fluids.capability.templates;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    protected FluidStack fluid = FluidStack.EMPTY;
    protected int capacity;

    public FluidTank(int capacity) { this.capacity = capacity; }

    public FluidStack getFluid() { return fluid; }

    public int getFluidAmount() { return fluid.getAmount(); }

    public int getCapacity() { return capacity; }

    public boolean isEmpty() { return fluid.isEmpty(); }

    public int getSpace() { return Math.max(0, capacity - fluid.getAmount()); }

    protected void onContentsChanged() {}

    /**
     * Accepts every fluid; NeoForge's FluidTank also has a constructor taking a validator
     * predicate, which this stub lacks.
     */
    @Override public boolean isFluidValid(int tank, FluidStack stack) { return true; }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !isFluidValid(0, resource)) return 0;
        // Matching is by fluid alone; NeoForge's tank also requires equal data components, which
        // stub stacks do not have.
        if (!fluid.isEmpty() && !FluidStack.isSameFluid(fluid, resource)) return 0;
        int n = Math.min(getSpace(), resource.getAmount());
        if (n <= 0 || action.simulate()) return n;
        if (fluid.isEmpty()) fluid = resource.copyWithAmount(n);
        else fluid.grow(n);
        onContentsChanged();
        return n;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluid(resource, fluid)) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        int n = Math.min(maxDrain, fluid.getAmount());
        if (n <= 0) return FluidStack.EMPTY;
        FluidStack out = fluid.copyWithAmount(n);
        if (action.execute()) {
            fluid.shrink(n);
            if (fluid.isEmpty()) fluid = FluidStack.EMPTY;
            onContentsChanged();
        }
        return out;
    }

    public FluidTank readFromNBT(HolderLookup.Provider reg, CompoundTag tag) {
        fluid = FluidStack.parse(reg, tag.getCompound("Fluid")).orElse(FluidStack.EMPTY);
        return this;
    }

    public CompoundTag writeToNBT(HolderLookup.Provider reg, CompoundTag tag) {
        if (!fluid.isEmpty()) tag.put("Fluid", fluid.save(reg));
        return tag;
    }
}
