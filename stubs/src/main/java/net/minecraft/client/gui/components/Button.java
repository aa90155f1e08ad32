// Stand-in for the host (Minecraft), written from the mod's calls: a clickable button with a label and bounds.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {
    public boolean visible = true;
    public boolean active = true;
    private final Component message;
    private final OnPress onPress;
    private final int x, y, width, height;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** Clicks the button if it is shown, active and under the pointer. */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!visible || !active || button != 0 || mx < x || my < y || mx >= x + width || my >= y + height) return false;
        // No click sound is played, unlike Minecraft, where pressing a button plays one.
        onPress.onPress(this);
        return true;
    }

    public void render(GuiGraphics g, Font font) {
        if (!visible) return;
        g.fill(x, y, x + width, y + height, active ? 0xFF6F6F6F : 0xFF303030);
        g.drawCenteredString(font, message.getString(), x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() { return new Button(message, onPress, x, y, width, height); }
    }
}
