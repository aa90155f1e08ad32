// Stand-in for the host (Minecraft), written from the mod's calls: named render types; setting one up selects its shader.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Render types are cached by name, and each owns its own shader, which setup selects. Clearing
 * does nothing in this stub, unlike Minecraft, which undoes the setup state.
 */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private final String name;
    private final VertexFormat.Mode mode;
    private final ShaderInstance shader;

    private RenderType(String name, VertexFormat.Mode mode) {
        this.name = name;
        this.mode = mode;
        this.shader = new ShaderInstance();
    }

    private static RenderType of(String name, VertexFormat.Mode mode) {
        return TYPES.computeIfAbsent(name, n -> new RenderType(n, mode));
    }

    public static RenderType entityCutout(ResourceLocation texture) { return of("entity_cutout[" + texture + "]", VertexFormat.Mode.QUADS); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return of("entity_translucent[" + texture + "]", VertexFormat.Mode.QUADS); }

    public static RenderType eyes(ResourceLocation texture) { return of("eyes[" + texture + "]", VertexFormat.Mode.QUADS); }

    public static RenderType lines() { return of("lines", VertexFormat.Mode.LINES); }

    public static RenderType debugQuads() { return of("debug_quads", VertexFormat.Mode.QUADS); }

    public static RenderType cutoutMipped() { return of("cutout_mipped", VertexFormat.Mode.QUADS); }

    public VertexFormat.Mode mode() { return mode; }

    public void setupRenderState() { RenderSystem.setShader(shader); }

    public void clearRenderState() {}

    @Override public String toString() { return name; }
}
