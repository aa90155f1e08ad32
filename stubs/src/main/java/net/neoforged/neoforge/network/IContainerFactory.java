// Stand-in for the host (NeoForge), written from the mod's calls: builds a menu from its window id, the
// player's inventory and the extra data written when the menu was opened (null when there is none).
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int id, Inventory inventory, RegistryFriendlyByteBuf data);

    @Override
    default T create(int id, Inventory inventory) {
        return create(id, inventory, null);
    }
}
