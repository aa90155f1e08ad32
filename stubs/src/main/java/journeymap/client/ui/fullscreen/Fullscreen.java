// Stand-in for the host (JourneyMap), written from the mod's calls: the fullscreen map screen.
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.UIState;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Fullscreen extends Screen implements IFullscreen {
    private final UIState uiState = new UIState();

    public Fullscreen() { super(Component.literal("JourneyMap")); }

    @Override
    public UIState getUiState() { return uiState; }
}
