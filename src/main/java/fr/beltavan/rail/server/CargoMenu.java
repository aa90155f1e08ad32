package fr.beltavan.rail.server;

import fr.beltavan.rail.core.CarType;
import fr.beltavan.rail.core.CargoRules;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Coffre de wagon de marchandise ({@link MenuType#GENERIC_9x6}, 54
 * emplacements) dont les emplacements n'acceptent que ce que
 * {@link CargoRules} autorise pour le type de wagon.
 */
public final class CargoMenu extends ChestMenu {

    public CargoMenu(int id, Inventory inv, Container box, CarType.Cargo cargo) {
        super(MenuType.GENERIC_9x6, id, inv, box, 6);
        // Le super a créé les emplacements ; on les remplace pour greffer le
        // filtre de cargaison tout en conservant leurs index/coords.
        for (int i = 0; i < 54; i++) {
            Slot old = slots.get(i);
            Slot n = new Slot(box, old.getContainerSlot(), old.x, old.y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return CargoRules.accepts(cargo, stack);
                }
            };
            n.index = i;
            slots.set(i, n);
        }
    }
}
