// Stand-in for the host (JourneyMap), written from the mod's calls: the fullscreen map screen.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.UIState;
import journeymap.api.v2.common.event.FullscreenEventRegistry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Fullscreen extends Screen implements IFullscreen {
    private final UIState uiState = new UIState();

    public Fullscreen() { super(Component.literal("JourneyMap")); }

    @Override
    public UIState getUiState() { return uiState; }

    /** Draws the map, then lets plugins draw over it. */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        FullscreenEventRegistry.FULLSCREEN_RENDER_EVENT.fire(new FullscreenRenderEvent(this, g));
    }

    /** The map leaves the game running: the server's answers to a route drawn on it arrive while it is open. */
    @Override
    public boolean isPauseScreen() { return false; }
}
