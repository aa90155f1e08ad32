// Stand-in for the host (Minecraft), written from the mod's calls: a vertex recorder that counts what it was given.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    /** Vertices added since construction or the last build. */
    /** The finished mesh, or null when nothing was added. */
    public MeshData build() {
        if (vertices == 0) return null;
        MeshData md = new MeshData(format, mode, vertices);
        vertices = 0;
        return md;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }

    @Override public VertexConsumer setUv(float u, float v) { return this; }

    @Override public VertexConsumer setOverlay(int overlay) { return this; }

    @Override public VertexConsumer setLight(int light) { return this; }

    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
}
