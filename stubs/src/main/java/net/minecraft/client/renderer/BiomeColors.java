// Stand-in for the host (Minecraft), written from the mod's calls: grass tint (one biome here: plains).
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public final class BiomeColors {
    private static final int PLAINS_GRASS = 0x91BD59;

    private BiomeColors() {}

    public static int getAverageGrassColor(ClientLevel level, BlockPos pos) { return PLAINS_GRASS; }
}
