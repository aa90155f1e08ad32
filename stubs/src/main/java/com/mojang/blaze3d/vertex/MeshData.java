// Stand-in for the host (Minecraft), written from the mod's calls: a finished mesh (layout, mode, vertex count).
package com.mojang.blaze3d.vertex;

public record MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
}
