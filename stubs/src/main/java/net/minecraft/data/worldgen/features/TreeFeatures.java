// Stand-in for the host (Minecraft), written from the mod's calls: the tree features the mod grows, and their
// placing: a log trunk on dirt-like ground crowned with (non-persistent) leaves.
package net.minecraft.data.worldgen.features;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * The game describes these trees as tree configurations with trunk and foliage placers and
 * registers them through a bootstrap context; here each feature is a lambda that sets logs, leaves
 * and dirt directly with flag 19.
 */
public final class TreeFeatures {
    public static final ResourceKey<ConfiguredFeature<?, ?>> OAK = key("oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> FANCY_OAK = key("fancy_oak");
    public static final ResourceKey<ConfiguredFeature<?, ?>> BIRCH = key("birch");

    private TreeFeatures() {}

    private static ResourceKey<ConfiguredFeature<?, ?>> key(String name) {
        return ResourceKey.create(Registries.CONFIGURED_FEATURE, ResourceLocation.withDefaultNamespace(name));
    }

    /** Fills a level's configured-feature registry with the trees above. */
    public static void bootstrap(Registry<ConfiguredFeature<?, ?>> registry) {
        registry.register(OAK.location(), new ConfiguredFeature<>((l, r, o) ->
                blobTree(l, r, o, Blocks.OAK_LOG, Blocks.OAK_LEAVES, 4 + nextInt(r, 3))));
        registry.register(BIRCH.location(), new ConfiguredFeature<>((l, r, o) ->
                blobTree(l, r, o, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES, 5 + nextInt(r, 3))));
        registry.register(FANCY_OAK.location(), new ConfiguredFeature<>(TreeFeatures::fancyOak));
    }

    private static int nextInt(RandomSource r, int bound) { return (int) (r.nextDouble() * bound); }

    private static boolean free(LevelAccessor level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s.isAir() || s.canBeReplaced() || s.getBlock() instanceof LeavesBlock;
    }

    private static boolean canGrow(LevelAccessor level, BlockPos origin, int height) {
        Block ground = level.getBlockState(origin.below()).getBlock();
        if (ground != Blocks.GRASS_BLOCK && ground != Blocks.DIRT && ground != Blocks.COARSE_DIRT
                && ground != Blocks.PODZOL && ground != Blocks.ROOTED_DIRT && ground != Blocks.MYCELIUM) return false;
        for (int y = 0; y < height; y++) if (!free(level, origin.above(y))) return false;
        return true;
    }

    private static void leaf(LevelAccessor level, BlockPos p, Block leaves) {
        if (free(level, p) && !(level.getBlockState(p).getBlock() instanceof LeavesBlock))
            level.setBlock(p, leaves.defaultBlockState(), 19);
    }

    /** Trunk of the given height; two wide layers (radius 2) then two narrow ones (radius 1) at its top. */
    private static boolean blobTree(LevelAccessor level, RandomSource r, BlockPos o, Block log, Block leaves, int height) {
        if (!canGrow(level, o, height + 1)) return false;
        // Podzol, coarse dirt or rooted dirt below the trunk also becomes plain dirt here, while
        // the game leaves those blocks as they are and turns only grass or mycelium into dirt.
        level.setBlock(o.below(), Blocks.DIRT.defaultBlockState(), 19);
        for (int y = 0; y < height; y++) level.setBlock(o.above(y), log.defaultBlockState(), 19);
        for (int dy = height - 3; dy <= height; dy++) {
            int rad = dy >= height - 1 ? 1 : 2;
            boolean top = dy == height;
            for (int dx = -rad; dx <= rad; dx++)
                for (int dz = -rad; dz <= rad; dz++) {
                    boolean corner = Math.abs(dx) == rad && Math.abs(dz) == rad;
                    if (corner && (top || r.nextDouble() < 0.5)) continue;
                    leaf(level, o.offset(dx, dy, dz), leaves);
                }
        }
        return true;
    }

    /** A taller oak with one side branch and a round crown of radius 3 (2 on its top and bottom layers) that
     *  hangs from half the trunk's height to one block above its top, as a large oak's foliage does. */
    private static boolean fancyOak(LevelAccessor level, RandomSource r, BlockPos o) {
        int height = 7 + nextInt(r, 4);
        if (!canGrow(level, o, height + 2)) return false;
        level.setBlock(o.below(), Blocks.DIRT.defaultBlockState(), 19);
        for (int y = 0; y < height; y++) level.setBlock(o.above(y), Blocks.OAK_LOG.defaultBlockState(), 19);
        int side = nextInt(r, 4);
        int bx = side == 0 ? 1 : side == 1 ? -1 : 0, bz = side == 2 ? 1 : side == 3 ? -1 : 0;
        BlockPos branch = o.offset(bx, height - 3, bz);
        level.setBlock(branch, Blocks.OAK_LOG.defaultBlockState(), 19);
        for (int y = height / 2; y <= height + 1; y++) {
            int rad = y == height / 2 || y == height + 1 ? 2 : 3;
            for (int dx = -rad; dx <= rad; dx++)
                for (int dz = -rad; dz <= rad; dz++)
                    if (dx * dx + dz * dz <= rad * rad + 1) leaf(level, o.offset(dx, y, dz), Blocks.OAK_LEAVES);
        }
        return true;
    }
}
