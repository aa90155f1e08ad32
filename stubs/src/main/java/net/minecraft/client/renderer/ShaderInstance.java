// Stand-in for the host (Minecraft), written from the mod's calls: a shader program; only its chunk-offset uniform keeps values.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.joml.Matrix4f;

public class ShaderInstance {
    public final Uniform CHUNK_OFFSET = new Uniform();
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {}

    public void apply() {}

    public void clear() {}
}
