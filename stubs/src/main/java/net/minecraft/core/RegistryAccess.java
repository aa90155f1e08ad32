// Stand-in for the host (Minecraft), written from the mod's calls: the registries a level sees (the built-in
// ones, plus data registries such as configured features, created empty on first use and filled by the stand-in).
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> data = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.byKey(key);
        if (builtIn != null) return (Registry<T>) builtIn;
        return (Registry<T>) data.computeIfAbsent(key, k -> new Registry<>((ResourceKey<Registry<Object>>) k));
    }
}
