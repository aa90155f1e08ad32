// Stand-in for the host (Minecraft), written from the mod's calls: packed light values.
package net.minecraft.client.renderer;

public final class LightTexture {
    /** Block light 15 and sky light 15. */
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {}
}
