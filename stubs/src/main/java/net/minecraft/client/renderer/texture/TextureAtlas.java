// Stand-in for the host (Minecraft), written from the mod's calls: a texture atlas; each sprite covers the whole 0..1 range.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(ResourceLocation location) { this.location = location; }

    public TextureAtlasSprite getSprite(ResourceLocation id) {
        return sprites.computeIfAbsent(id, k -> new TextureAtlasSprite(k, 0f, 0f, 1f, 1f));
    }
}
