// Stand-in for the host (Minecraft), written from the mod's calls: the screen opened for each menu type, as registered through RegisterMenuScreensEvent.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class MenuScreens {
    private static final Map<MenuType<?>, RegisterMenuScreensEvent.ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    public static void register(MenuType<?> type, RegisterMenuScreensEvent.ScreenConstructor<?, ?> ctor) { SCREENS.put(type, ctor); }

    /** Builds the client's menu from the opening data, makes it the player's open menu and shows its screen; false if no screen is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean create(MenuType<?> type, Minecraft mc, int id, Component title, RegistryFriendlyByteBuf data) {
        RegisterMenuScreensEvent.ScreenConstructor ctor = SCREENS.get(type);
        if (ctor == null) return false;
        AbstractContainerMenu menu = type.create(id, mc.player.getInventory(), data);
        mc.player.containerMenu = menu;
        mc.setScreen(ctor.create(menu, mc.player.getInventory(), title));
        return true;
    }
}
