// Stand-in for the host (Minecraft), written from the mod's calls: read access to a level's blocks, chunks and heights.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The lowest y above every block of that heightmap's kind in the column (the top block + 1). */
    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();
}
