// Stand-in for the host (Minecraft), written from the mod's calls: text metrics (6 px per character) and batched text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public class Font {
    /** Advance of one character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    /** Texts drawn in world space through {@code drawInBatch}, in order. */
    public final List<String> batched = new ArrayList<>();

    public int width(String s) { return s.length() * CHAR_WIDTH; }

    public int width(Component c) { return width(c.getString()); }

    /** Longest start of {@code s} that fits in {@code maxWidth}. */
    public String plainSubstrByWidth(String s, int maxWidth) {
        int n = Math.max(0, Math.min(s.length(), maxWidth / CHAR_WIDTH));
        return s.substring(0, n);
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        batched.add(text);
        return (int) x + width(text);
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, background, light);
    }

    public enum DisplayMode {
        SEE_THROUGH, POLYGON_OFFSET
    }
}
