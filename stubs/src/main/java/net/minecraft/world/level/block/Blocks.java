// Stand-in for the host (Minecraft), written from the mod's calls: the vanilla blocks the mod, its config defaults,
// the flat terrain and the tree features use, registered under minecraft:<name>.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5f, 6f)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(3f, 6f)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(3.5f, 6f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2f, 6f)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1f, 3600000f)));
    /**
     * In this stub grass, podzol and mycelium are plain blocks with no snowy property, unlike
     * Minecraft, where they carry one.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(0.5f)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().strength(0.6f)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(0.6f)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(0.65f)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(0.5f)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(Properties.of().strength(1f, 3f)));
    /**
     * Gravel and sand are plain blocks here and never fall, unlike Minecraft, where both drop when
     * the block beneath is removed.
     */
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6f)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5f)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().strength(0.4f)));
    public static final Block WATER = register("water",
            new LiquidBlock(Fluids.WATER, Properties.of().noCollission().replaceable().strength(100f)));
    public static final Block LAVA = register("lava",
            new LiquidBlock(Fluids.LAVA, Properties.of().noCollission().replaceable().strength(100f)));
    /**
     * Logs here are plain blocks with no axis property, unlike Minecraft's pillar blocks, so a
     * placed log has only one state; the same holds for the hay block below.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(2f)));
    public static final Block BIRCH_LOG = register("birch_log", new Block(Properties.of().strength(2f)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2f).noOcclusion()));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(Properties.of().strength(0.2f).noOcclusion()));
    /**
     * The mangrove roots here lack the waterlogged property that Minecraft gives them.
     */
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new Block(Properties.of().strength(0.7f).noOcclusion()));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule",
            new Block(Properties.of().instabreak().noCollission()));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(Properties.of().strength(0.1f).noOcclusion()));
    public static final Block HAY_BLOCK = register("hay_block", new Block(Properties.of().strength(0.5f)));
    public static final Block SEA_LANTERN = register("sea_lantern",
            new Block(Properties.of().strength(0.3f).lightLevel(s -> 15)));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(Properties.of().strength(1.8f)));
    public static final Block CHEST = register("chest", container(Properties.of().strength(2.5f).noOcclusion()));
    public static final Block BARREL = register("barrel", container(Properties.of().strength(2.5f)));
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollission().strength(0.5f)));
    public static final Block HOPPER = register("hopper", new HopperBlock(Properties.of().strength(3f, 4.8f).noOcclusion()));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    /** A storage block: it counts as a block with a block entity; its contents are not modelled. */
    private static Block container(Properties properties) {
        return new BaseEntityBlock(properties) {
            @Override
            protected MapCodec<? extends BaseEntityBlock> codec() { return new MapCodec<>(); }

            @Override
            protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

            // This stub returns null, unlike Minecraft's chest and barrel, which create a block
            // entity holding their items.
            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }
        };
    }
}
