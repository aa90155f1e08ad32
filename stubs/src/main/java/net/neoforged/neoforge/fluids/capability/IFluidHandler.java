// Stand-in for the host (NeoForge), written from the mod's calls: something holding fluid in tanks that can be filled and drained.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;

public interface IFluidHandler {
    boolean isFluidValid(int tank, FluidStack stack);

    /** Amount (mB) accepted. */
    int fill(FluidStack resource, FluidAction action);

    /** Up to the resource's amount of that fluid. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** Up to maxDrain of whatever fluid is held. */
    FluidStack drain(int maxDrain, FluidAction action);

    enum FluidAction {
        EXECUTE, SIMULATE;

        public boolean execute() { return this == EXECUTE; }

        public boolean simulate() { return this == SIMULATE; }
    }
}
