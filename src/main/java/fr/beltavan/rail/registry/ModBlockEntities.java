/*
 * Registers the mod's block entity types in a deferred register and, on the capability event,
 * exposes each type's item or fluid handler. Two of the types share CargoLoaderBlockEntity but are
 * bound to different blocks, so the registration decides which capability a loader offers. The
 * holders are resolved with get only inside the suppliers and the event, which therefore have to
 * run after the blocks and these types are registered.
 */
package fr.beltavan.rail.registry;

import fr.beltavan.rail.block.AtelierBlockEntity;
import fr.beltavan.rail.block.CargoLoaderBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    /**
     * These entries exist only once this register is attached to the mod event bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "paxrail");

    /**
     * build(null) passes no data-fixer type, the usual choice for mod block entities.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CargoLoaderBlockEntity>> ITEM_LOADER =
            BLOCK_ENTITIES.register("cargo_loader",
                    () -> BlockEntityType.Builder.of(CargoLoaderBlockEntity::new,
                            ModBlocks.CARGO_LOADER.get()).build(null));

    /**
     * This uses the same block entity class as ITEM_LOADER; only the bound block differs, and
     * capabilities exposes its tank instead of an item handler.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CargoLoaderBlockEntity>> FLUID_LOADER =
            BLOCK_ENTITIES.register("fluid_loader",
                    () -> BlockEntityType.Builder.of(CargoLoaderBlockEntity::new,
                            ModBlocks.FLUID_LOADER.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AtelierBlockEntity>> ATELIER =
            BLOCK_ENTITIES.register("atelier",
                    () -> BlockEntityType.Builder.of(AtelierBlockEntity::new,
                            ModBlocks.ATELIER.get()).build(null));

    private ModBlockEntities() {
    }

    /** Expose les capacités des blocs ; la face demandée est ignorée. */
    public static void capabilities(RegisterCapabilitiesEvent e) {
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ITEM_LOADER.get(),
                (be, side) -> be.itemHandler());
        e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, FLUID_LOADER.get(),
                (be, side) -> be.tank());
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ATELIER.get(),
                (be, side) -> be.handler());
    }
}
