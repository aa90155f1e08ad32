// Stand-in for the host (JourneyMap), written from the mod's calls: mouse events on the fullscreen map, located at a block.
package journeymap.api.v2.client.event;

import net.minecraft.core.BlockPos;

public abstract class FullscreenMapEvent {
    private final BlockPos location;

    protected FullscreenMapEvent(BlockPos location) { this.location = location; }

    public BlockPos getLocation() { return location; }

    public enum Stage {
        PRE, POST
    }

    public static class ClickEvent extends FullscreenMapEvent {
        private final Stage stage;
        private final int button;
        private boolean cancelled;

        public ClickEvent(Stage stage, BlockPos location, int button) {
            super(location);
            this.stage = stage;
            this.button = button;
        }

        public Stage getStage() { return stage; }

        public int getButton() { return button; }

        /** Only the PRE stage can be cancelled. */
        public boolean isCancellable() { return stage == Stage.PRE; }

        public void cancel() { cancelled = true; }
    }

    public static class MouseMoveEvent extends FullscreenMapEvent {
        public MouseMoveEvent(BlockPos location) { super(location); }
    }

    public static class MouseDraggedEvent extends FullscreenMapEvent {
        public MouseDraggedEvent(BlockPos location) { super(location); }
    }
}
