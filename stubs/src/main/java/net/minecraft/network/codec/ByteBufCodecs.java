// Stand-in for the host (Minecraft), written from the mod's calls: codecs over a plain netty buffer. In the host a
// FriendlyByteBuf is itself a ByteBuf; here it wraps one, so these codecs accept either and work on the bytes.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = anyBuffer(new StreamCodec<Object, Integer>() {
        @Override
        public Integer decode(Object buf) { return new FriendlyByteBuf(bytes(buf)).readVarInt(); }

        @Override
        public void encode(Object buf, Integer value) { new FriendlyByteBuf(bytes(buf)).writeVarInt(value); }
    });

    private static ByteBuf bytes(Object buf) {
        return buf instanceof FriendlyByteBuf f ? f.getBuffer() : (ByteBuf) buf;
    }

    @SuppressWarnings("unchecked")
    private static <V> StreamCodec<ByteBuf, V> anyBuffer(StreamCodec<Object, V> codec) {
        return (StreamCodec<ByteBuf, V>) (StreamCodec<?, V>) codec;
    }
}
