// Stand-in for the host (Minecraft), written from the mod's calls: block models; the particle sprite is block/<block id>.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Each call builds a fresh model holding only the block/<id> sprite, unlike Minecraft's cached
 * baked models.
 */
public class BlockRenderDispatcher {
    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) { this.models = models; }

    public BakedModel getBlockModel(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        ResourceLocation sprite = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath());
        return new BakedModel(models.getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(sprite));
    }
}
