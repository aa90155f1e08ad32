// Stand-in for the host (Minecraft), written from the mod's calls: the in-game HUD; keeps the action-bar message and the chat.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Gui {
    /** Last action-bar message, or null. */
    public Component overlayMessage;
    /** Chat lines received, oldest first. */
    public final List<Component> chat = new ArrayList<>();

    public void setOverlayMessage(Component message, boolean animate) { overlayMessage = message; }
}
