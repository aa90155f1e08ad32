// Stand-in for the host (Minecraft), written from the mod's calls: a GUI screen with its buttons, and the modifier keys held.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    /** Modifier keys currently held (set by whoever plays the keyboard). */
    public static boolean shiftDown, controlDown, altDown;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<Button> buttons = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public static boolean hasShiftDown() { return shiftDown; }

    public static boolean hasControlDown() { return controlDown; }

    public static boolean hasAltDown() { return altDown; }

    /** Called when the screen is opened or resized. */
    public final void init(Minecraft mc, int width, int height) {
        this.minecraft = mc;
        this.font = mc.font;
        this.width = width;
        this.height = height;
        buttons.clear();
        init();
    }

    protected void init() {}

    public void tick() {}

    public boolean isPauseScreen() { return true; }

    protected <T extends Button> T addRenderableWidget(T button) {
        buttons.add(button);
        return button;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Button b : buttons) b.render(g, font);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Button b : buttons) if (b.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
}
