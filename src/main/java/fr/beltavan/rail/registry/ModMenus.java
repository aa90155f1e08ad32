/*
 * Registers the mod's one menu type, for the atelier, in a deferred register under the paxrail
 * namespace. IMenuTypeExtension.create gives the client-side constructor the extra data sent when
 * the menu opens.
 */
package fr.beltavan.rail.registry;

import fr.beltavan.rail.menu.AtelierMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    /**
     * ATELIER stays unbound until this register's registration fires.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "paxrail");

    /** Côté client, le menu se construit avec la position du bloc écrite à l'ouverture. */
    public static final DeferredHolder<MenuType<?>, MenuType<AtelierMenu>> ATELIER =
            MENUS.register("atelier", () -> IMenuTypeExtension.create(AtelierMenu::new));

    private ModMenus() {
    }
}
