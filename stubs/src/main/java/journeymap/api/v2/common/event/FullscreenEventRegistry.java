// Stand-in for the host (JourneyMap), written from the mod's calls: the fullscreen-map event channels plugins subscribe to.
package journeymap.api.v2.common.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.FullscreenRenderEvent;
import journeymap.api.v2.client.event.PopupMenuEvent;

public final class FullscreenEventRegistry {
    public static final Channel<PopupMenuEvent.FullscreenPopupMenuEvent> FULLSCREEN_POPUP_MENU_EVENT = new Channel<>();
    public static final Channel<FullscreenMapEvent.ClickEvent> FULLSCREEN_MAP_CLICK_EVENT = new Channel<>();
    public static final Channel<FullscreenMapEvent.MouseMoveEvent> FULLSCREEN_MAP_MOVE_EVENT = new Channel<>();
    public static final Channel<FullscreenMapEvent.MouseDraggedEvent> FULLSCREEN_MAP_DRAG_EVENT = new Channel<>();
    public static final Channel<FullscreenRenderEvent> FULLSCREEN_RENDER_EVENT = new Channel<>();

    private FullscreenEventRegistry() {}

    /** Listeners of one event kind, called in subscription order. */
    public static final class Channel<E> {
        private final List<Consumer<E>> listeners = new ArrayList<>();

        public void subscribe(String modId, Consumer<E> listener) { listeners.add(listener); }

        public void fire(E event) {
            for (Consumer<E> l : listeners) l.accept(event);
        }
    }
}
