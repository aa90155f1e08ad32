// Stand-in for the host (Minecraft), written from the mod's calls: hands out a vertex recorder per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Batches vertices per render type; ending a batch adds its count to {@link #drawn()}. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> pending = new LinkedHashMap<>();
        private final Map<String, Integer> drawn = new HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type,
                    t -> new BufferBuilder(new ByteBufferBuilder(256), t.mode(), DefaultVertexFormat.BLOCK));
        }

        public void endBatch(RenderType type) {
            BufferBuilder b = pending.remove(type);
            MeshData md = b == null ? null : b.build();
            if (md != null) drawn.merge(type.toString(), md.vertexCount(), Integer::sum);
        }

        public void endBatch() {
            for (RenderType t : new ArrayList<>(pending.keySet())) endBatch(t);
        }

        /** Vertices drawn so far, by render type name. */
        public Map<String, Integer> drawn() { return drawn; }
    }
}
