// Stand-in for the host (Minecraft), written from the mod's calls: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Position, color, uv, light, normal: 12 + 4 + 8 + 4 + 4 bytes. */
    public static final VertexFormat BLOCK = new VertexFormat("BLOCK", 32);

    private DefaultVertexFormat() {}
}
