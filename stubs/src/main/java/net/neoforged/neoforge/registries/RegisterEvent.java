// Stand-in for the host (NeoForge), written from the mod's calls: mod-bus event fired once per built-in registry,
// in dependency order, during which each DeferredRegister fills its registry.
package net.neoforged.neoforge.registries;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class RegisterEvent extends Event {
    /** Blocks before the items and block entities that need them; creative tabs last. */
    private static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(
            Registries.BLOCK, Registries.FLUID, Registries.ITEM, Registries.ENTITY_TYPE,
            Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB);

    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    /** What the launcher calls once the mod is constructed: posts the event for every built-in registry. */
    public static void postAll(IEventBus modBus) {
        for (ResourceKey<? extends Registry<?>> key : ORDER) modBus.post(new RegisterEvent(key));
    }
}
