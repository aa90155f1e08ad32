// Stand-in for the host (NeoForge), written from the mod's calls: events about an open screen (mouse and keyboard).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class MouseButtonReleased extends ScreenEvent {
        private final int button;

        protected MouseButtonReleased(Screen screen, int button) {
            super(screen);
            this.button = button;
        }

        public int getButton() { return button; }

        /** Posted after the screen handled the release. */
        public static class Post extends MouseButtonReleased {
            public Post(Screen screen, int button) { super(screen, button); }
        }
    }

    public abstract static class KeyPressed extends ScreenEvent {
        private final int keyCode;

        protected KeyPressed(Screen screen, int keyCode) {
            super(screen);
            this.keyCode = keyCode;
        }

        public int getKeyCode() { return keyCode; }

        /** Posted before the screen handles the key; cancelling keeps it from the screen. */
        public static class Pre extends KeyPressed implements ICancellableEvent {
            public Pre(Screen screen, int keyCode) { super(screen, keyCode); }
        }
    }
}
