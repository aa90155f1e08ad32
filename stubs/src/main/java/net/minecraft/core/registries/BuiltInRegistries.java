// Stand-in for the host (Minecraft), written from the mod's calls: the built-in registries. Vanilla entries
// are registered under minecraft:<name> by the stand-in's Blocks/Items/...; the mod's by DeferredRegister.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import org.jetbrains.annotations.Nullable;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>(Registries.BLOCK, air()));
    public static final DefaultedRegistry<Fluid> FLUID =
            add(new DefaultedRegistry<>(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty")));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>(Registries.ITEM, air()));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new Registry<>(Registries.ENTITY_TYPE));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new Registry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = add(new Registry<>(Registries.MENU));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Registry<>(Registries.CREATIVE_MODE_TAB));

    private BuiltInRegistries() {}

    private static ResourceLocation air() {
        return ResourceLocation.withDefaultNamespace("air");
    }

    private static <R extends Registry<?>> R add(R registry) {
        ALL.put(registry.key(), registry);
        return registry;
    }

    /** The built-in registry with this key, or null (used by DeferredRegister and RegistryAccess). */
    @SuppressWarnings("unchecked")
    @Nullable
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<? extends T>> key) {
        // Only the seven registries above are held here, so any other key gives null, even one the
        // game has built in, such as sound events.
        return (Registry<T>) ALL.get(key);
    }
}
