// Stand-in for the host (NeoForge), written from the mod's calls: a registry entry that is filled when its
// DeferredRegister sees the registration event.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public T get() {
        T v = value;
        if (v == null) throw new IllegalStateException("Registry entry not present yet: " + id);
        return v;
    }

    void bind(T v) {
        value = v;
    }
}
