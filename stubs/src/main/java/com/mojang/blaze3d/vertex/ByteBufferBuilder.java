// Stand-in for the host (Minecraft), written from the mod's calls: the memory a BufferBuilder writes to (size only).
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    @Override
    public void close() {}
}
