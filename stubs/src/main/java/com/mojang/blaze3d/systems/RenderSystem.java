// Stand-in for the host (Minecraft), written from the mod's calls: render state; the only state kept is the current shader.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    private static ShaderInstance shader;

    private RenderSystem() {}

    /** There is one thread here: the call runs at once. */
    public static void recordRenderCall(Runnable call) { call.run(); }

    public static ShaderInstance getShader() { return shader; }

    public static void setShader(ShaderInstance s) { shader = s; }
}
