// Stand-in for the host (Minecraft), written from the mod's calls: a netty ByteBuf with the host's
// var-int and UTF-8 encodings.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) { this.buf = buf; }

    public ByteBuf getBuffer() { return buf; }

    public void writeVarInt(int v) {
        while ((v & ~0x7F) != 0) { buf.writeByte(v & 0x7F | 0x80); v >>>= 7; }
        buf.writeByte(v);
    }

    /**
     * There is no five-byte limit here: the game rejects a VarInt longer than five bytes, while
     * this loop reads on and the shift wraps.
     */
    public int readVarInt() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    public void writeUtf(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(b.length);
        buf.writeBytes(b);
    }

    /**
     * There is no length limit here, unlike the game's default of 32767 characters.
     */
    public String readUtf() {
        byte[] b = new byte[readVarInt()];
        buf.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    public void writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxLength + ")");
        writeUtf(s);
    }

    public String readUtf(int maxLength) {
        String s = readUtf();
        if (s.length() > maxLength) throw new IllegalStateException("String too long (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public void writeDouble(double v) { buf.writeDouble(v); }

    public double readDouble() { return buf.readDouble(); }

    public void writeFloat(float v) { buf.writeFloat(v); }

    public float readFloat() { return buf.readFloat(); }

    public void writeBoolean(boolean v) { buf.writeBoolean(v); }

    public boolean readBoolean() { return buf.readBoolean(); }

    public void writeByte(int v) { buf.writeByte(v); }

    public byte readByte() { return buf.readByte(); }

    public void writeVarIntArray(int[] a) {
        writeVarInt(a.length);
        for (int v : a) writeVarInt(v);
    }

    /**
     * Like readByteArray(), this read is unbounded here; the game caps the length at the bytes
     * still readable.
     */
    public int[] readVarIntArray() {
        int[] a = new int[readVarInt()];
        for (int i = 0; i < a.length; i++) a[i] = readVarInt();
        return a;
    }

    public int[] readVarIntArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new IllegalStateException("VarIntArray too long (" + n + " > " + maxLength + ")");
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = readVarInt();
        return a;
    }

    public void writeByteArray(byte[] a) {
        writeVarInt(a.length);
        buf.writeBytes(a);
    }

    public byte[] readByteArray() {
        byte[] a = new byte[readVarInt()];
        buf.readBytes(a);
        return a;
    }

    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new IllegalStateException("ByteArray too long (" + n + " > " + maxLength + ")");
        byte[] a = new byte[n];
        buf.readBytes(a);
        return a;
    }

    public void writeUUID(UUID u) { buf.writeLong(u.getMostSignificantBits()); buf.writeLong(u.getLeastSignificantBits()); }

    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }

    public void writeBlockPos(BlockPos p) { buf.writeLong(p.asLong()); }

    public BlockPos readBlockPos() { return BlockPos.of(buf.readLong()); }
}
