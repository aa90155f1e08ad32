// Stand-in for the host (Minecraft), written from the mod's calls: a registry that answers a default entry
// (e.g. minecraft:air) for an unknown id or an unregistered value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public class DefaultedRegistry<T> extends Registry<T> {
    private final ResourceLocation defaultId;

    public DefaultedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        super(key);
        this.defaultId = defaultId;
    }

    @Override
    public T get(@Nullable ResourceLocation id) {
        T v = super.get(id);
        return v != null ? v : super.get(defaultId);
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultId;
    }
}
