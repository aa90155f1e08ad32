// Stand-in for the host (Minecraft), written from the mod's calls: a vertex layout (its size in bytes).
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    private final int vertexSize;

    VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }

    public int getVertexSize() { return vertexSize; }

    @Override public String toString() { return name; }

    public enum Mode {
        QUADS, LINES
    }
}
