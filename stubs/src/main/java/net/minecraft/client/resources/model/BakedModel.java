// Stand-in for the host (Minecraft), written from the mod's calls: a block model, reduced to its particle sprite.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class BakedModel {
    private final TextureAtlasSprite particle;

    public BakedModel(TextureAtlasSprite particle) { this.particle = particle; }

    public TextureAtlasSprite getParticleIcon() { return particle; }
}
