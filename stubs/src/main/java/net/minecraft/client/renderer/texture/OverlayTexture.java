// Stand-in for the host (Minecraft), written from the mod's calls: packed overlay coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** u = 0, v = 10: no hurt or flash overlay. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
