// Stand-in for the host (Minecraft), written from the mod's calls: a kind of menu, with the factory a client uses to open it.
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x2 = register("generic_9x2",
            (id, inv) -> new ChestMenu(MenuType.GENERIC_9x2, id, inv, new SimpleContainer(18), 2));
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6",
            (id, inv) -> new ChestMenu(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6));

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    /** The client-side menu for a window id. */
    public T create(int id, Inventory inv) { return constructor.create(id, inv); }

    /** The client-side menu for a window id, built from the extra data written when it was opened (NeoForge's extension). */
    public T create(int id, Inventory inv, RegistryFriendlyByteBuf data) {
        return constructor instanceof IContainerFactory<T> f ? f.create(id, inv, data) : create(id, inv);
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> f) {
        return BuiltInRegistries.MENU.register(ResourceLocation.withDefaultNamespace(name), new MenuType<>(f));
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inv);
    }
}
