// Stand-in for the host (JourneyMap), written from the mod's calls: opening a map right-click menu.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;

public abstract class PopupMenuEvent {
    private final ModPopupMenu popupMenu;

    protected PopupMenuEvent(ModPopupMenu popupMenu) { this.popupMenu = popupMenu; }

    public ModPopupMenu getPopupMenu() { return popupMenu; }

    public static class FullscreenPopupMenuEvent extends PopupMenuEvent {
        public FullscreenPopupMenuEvent(ModPopupMenu popupMenu) { super(popupMenu); }
    }
}
