// Stand-in for the host (NeoForge), written from the mod's calls: registration of the screen opened for each menu type.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

public class RegisterMenuScreensEvent extends Event {
    private final Map<MenuType<?>, ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type,
                                                                           ScreenConstructor<M, U> ctor) {
        // A repeated menu type silently replaces its screen here; NeoForge throws
        // IllegalStateException for a duplicate registration instead.
        screens.put(type, ctor);
    }

    public Map<MenuType<?>, ScreenConstructor<?, ?>> screens() { return screens; }

    @FunctionalInterface
    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen> {
        U create(M menu, Inventory inventory, Component title);
    }
}
