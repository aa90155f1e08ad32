// Stand-in for the host (Minecraft), written from the mod's calls: the flat terrain generator (bedrock at y=-64,
// dirt at -63..-62, grass block at -61, air above).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ChunkGenerator {
    /** The generated state at this height, the same in every column. */
    public BlockState stateAt(int y) {
        if (y == -64) return Blocks.BEDROCK.defaultBlockState();
        if (y == -63 || y == -62) return Blocks.DIRT.defaultBlockState();
        if (y == -61) return Blocks.GRASS_BLOCK.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    /** The highest generated non-air y. */
    public int getTopY() { return -61; }

    public int getSeaLevel() { return -63; }
}
