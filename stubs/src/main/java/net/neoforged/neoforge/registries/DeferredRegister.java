// Stand-in for the host (NeoForge), written from the mod's calls: entries of one built-in registry declared by a
// mod, created in declaration order and added to the registry when the registration event reaches the mod bus.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private record Entry<T>(DeferredHolder<T, T> holder, ResourceLocation id, Supplier<? extends T> factory) {
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean done;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        if (done) throw new IllegalStateException("Too late to register " + namespace + ":" + name);
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        for (Entry<T> e : entries) if (e.id().equals(id)) throw new IllegalArgumentException("Duplicate entry " + id);
        DeferredHolder<T, I> holder = new DeferredHolder<>(id);
        entries.add(new Entry<>((DeferredHolder<T, T>) (DeferredHolder<T, ?>) holder, id, factory));
        return holder;
    }

    /** The holders declared so far, in order. */
    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        List<DeferredHolder<T, ? extends T>> out = new ArrayList<>();
        for (Entry<T> e : entries) out.add(e.holder());
        return List.copyOf(out);
    }

    /**
     * Calling this twice adds a second listener here; NeoForge's DeferredRegister throws on a
     * second call.
     */
    public void register(IEventBus modBus) {
        modBus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        // Only built-in registries are looked up here, so any other key throws; NeoForge fills
        // whichever registry the event names.
        Registry<T> registry = BuiltInRegistries.byKey(registryKey);
        if (registry == null) throw new IllegalStateException("No built-in registry " + registryKey.location());
        done = true;
        for (Entry<T> e : entries) {
            T value = e.factory().get();
            registry.register(e.id(), value);
            e.holder().bind(value);
        }
    }
}
