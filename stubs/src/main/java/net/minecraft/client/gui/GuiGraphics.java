// Stand-in for the host (Minecraft), written from the mod's calls: 2D drawing; records texts, fills and items drawn.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    /** Texts drawn, in order (tooltips included). */
    public final List<Text> texts = new ArrayList<>();
    /** Rectangles filled: x0, y0, x1, y1, color. */
    public final List<int[]> fills = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft) { this.minecraft = minecraft; }

    public record Text(String text, int x, int y, int color) {
    }

    public PoseStack pose() { return pose; }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    /**
     * Corners are stored as given, unlike Minecraft, which swaps them so that x0 ≤ x1 and y0 ≤ y1
     * before filling.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) { fills.add(new int[]{x0, y0, x1, y1, color}); }

    public void renderOutline(int x, int y, int w, int h, int color) {
        fill(x, y, x + w, y + 1, color);
        fill(x, y + h - 1, x + w, y + h, color);
        fill(x, y + 1, x + 1, y + h - 1, color);
        fill(x + w - 1, y + 1, x + w, y + h - 1, color);
    }

    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) {
        texts.add(new Text(s, x, y, color));
        return x + font.width(s);
    }

    public int drawString(Font font, Component c, int x, int y, int color, boolean shadow) {
        return drawString(font, c.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String s, int x, int y, int color) {
        drawString(font, s, x - font.width(s) / 2, y, color, true);
    }

    /** Text broken into lines of at most {@code width} pixels, 9 px apart. */
    public void drawWordWrap(Font font, Component c, int x, int y, int width, int color) {
        StringBuilder line = new StringBuilder();
        for (String w : c.getString().split(" ")) {
            if (line.length() > 0 && font.width(line + " " + w) > width) {
                drawString(font, line.toString(), x, y, color, false);
                y += 9;
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(w);
        }
        if (line.length() > 0) drawString(font, line.toString(), x, y, color, false);
    }

    public void renderItem(ItemStack stack, int x, int y) { items.add(stack); }

    /**
     * Only the hover name is recorded, 12 px right of and above the pointer, with no box or
     * further lines, unlike Minecraft's full tooltip.
     */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        drawString(font, stack.getHoverName().getString(), x + 12, y - 12, 0xFFFFFFFF, true);
    }
}
