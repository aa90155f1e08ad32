// Stand-in for the host (Minecraft), written from the mod's calls: packed world light at a block.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class LevelRenderer {
    private LevelRenderer() {}

    /** Sky light 15 where the sky is seen, else 0; no block light (no light engine here). */
    public static int getLightColor(ClientLevel level, BlockPos pos) {
        int sky = level.canSeeSky(pos) ? 15 : 0;
        return sky << 20;
    }
}
