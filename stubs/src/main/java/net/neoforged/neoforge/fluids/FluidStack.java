// Stand-in for the host (NeoForge), written from the mod's calls: an amount (mB) of a fluid.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }

    public int getAmount() { return isEmpty() ? 0 : amount; }

    public void setAmount(int n) { if (this != EMPTY) amount = n; }

    public void grow(int n) { setAmount(amount + n); }

    public void shrink(int n) { setAmount(amount - n); }

    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    public FluidStack copyWithAmount(int n) { return isEmpty() || n <= 0 ? EMPTY : new FluidStack(fluid, n); }

    public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }

    /** "block.<ns>.<path>" of the fluid's id, translated. */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    /**
     * Writes only the id and amount; NeoForge's stacks also carry data components, which this stub
     * does not model.
     */
    public Tag save(HolderLookup.Provider reg) {
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        t.putInt("amount", amount);
        return t;
    }

    public static Optional<FluidStack> parse(HolderLookup.Provider reg, Tag tag) {
        if (!(tag instanceof CompoundTag t) || !t.contains("id")) return Optional.empty();
        Fluid f = BuiltInRegistries.FLUID.get(ResourceLocation.parse(t.getString("id")));
        FluidStack s = new FluidStack(f, t.getInt("amount"));
        return s.isEmpty() ? Optional.empty() : Optional.of(s);
    }

    @Override public String toString() { return getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(getFluid()); }
}
