// Stand-in for the host (Minecraft), written from the mod's calls: the block tags the mod reads. Their vanilla
// members are fixed here; a tag file data/<ns>/tags/block/<path>.json on the classpath adds to them.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");

    private static Map<TagKey<Block>, Set<Block>> vanilla;

    private BlockTags() {}

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }

    /** Whether the block belongs to the tag (used by BlockState.is). */
    public static boolean isIn(TagKey<Block> tag, Block block) {
        if (vanilla == null) {
            vanilla = Map.of(LOGS, Set.of(Blocks.OAK_LOG, Blocks.BIRCH_LOG),
                    LEAVES, Set.of(Blocks.OAK_LEAVES, Blocks.BIRCH_LEAVES));
        }
        Set<Block> fixed = vanilla.get(tag);
        if (fixed != null && fixed.contains(block)) return true;
        return BuiltInRegistries.BLOCK.getTag(tag).map(set -> set.contains(net.minecraft.core.Holder.direct(block))).orElse(false);
    }
}
