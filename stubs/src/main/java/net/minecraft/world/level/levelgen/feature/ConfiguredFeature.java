// Stand-in for the host (Minecraft), written from the mod's calls: a world-generation feature ready to place
// (here: the placing routine itself; the type parameters only mirror the host's).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ConfiguredFeature<FC, F> {
    private final Placer placer;

    public ConfiguredFeature(Placer placer) { this.placer = placer; }

    /** Places the feature at origin; false when it does not fit there. */
    public boolean place(LevelAccessor level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return placer.place(level, random, origin);
    }

    @FunctionalInterface
    public interface Placer {
        boolean place(LevelAccessor level, RandomSource random, BlockPos origin);
    }
}
