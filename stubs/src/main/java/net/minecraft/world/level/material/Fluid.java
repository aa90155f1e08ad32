// Stand-in for the host (Minecraft), written from the mod's calls: a fluid type (water, lava, or none).
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }

    @Override
    public String toString() { return "Fluid{" + net.minecraft.core.registries.BuiltInRegistries.FLUID.getKey(this) + "}"; }
}
