// Stand-in for the host (Minecraft), written from the mod's calls: a GPU mesh; upload and draw are recorded.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    /** Draw calls made on any vertex buffer. */
    public static int draws;

    private VertexFormat format;
    private boolean closed;

    public VertexBuffer(Usage usage) {}

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData md) {
        format = md.format();
    }

    /** Layout of the uploaded mesh; null before the first upload. */
    public VertexFormat getFormat() { return format; }

    public void draw() {
        if (!closed && format != null) draws++;
    }

    @Override
    public void close() {
        closed = true;
        format = null;
    }

    public enum Usage {
        STATIC
    }
}
