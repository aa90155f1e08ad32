// Stand-in for the host (Minecraft), written from the mod's calls: an NBT map. Numbers, arrays and
// UUIDs are kept as Java values; a missing or mistyped key reads as the host's zero value.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public byte getId() { return TAG_COMPOUND; }

    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        // A copy shares its arrays with the original here; the game's copy duplicates them.
        map.forEach((k, v) -> c.map.put(k, v instanceof Tag t ? t.copy() : v));
        return c;
    }

    public boolean contains(String key) { return map.containsKey(key); }

    public boolean isEmpty() { return map.isEmpty(); }

    public void remove(String key) { map.remove(key); }

    public void put(String key, Tag t) { map.put(key, t); }

    public void putInt(String key, int v) { map.put(key, v); }

    public void putLong(String key, long v) { map.put(key, v); }

    public void putDouble(String key, double v) { map.put(key, v); }

    public void putFloat(String key, float v) { map.put(key, v); }

    public void putBoolean(String key, boolean v) { map.put(key, v); }

    public void putString(String key, String v) { map.put(key, StringTag.valueOf(v)); }

    public void putUUID(String key, UUID v) { map.put(key, v); }

    public void putIntArray(String key, int[] v) { map.put(key, v.clone()); }

    public void putLongArray(String key, long[] v) { map.put(key, v.clone()); }

    public void putByteArray(String key, byte[] v) { map.put(key, v.clone()); }

    private Number num(String key) { return map.get(key) instanceof Number n ? n : 0; }

    public int getInt(String key) { return num(key).intValue(); }

    public long getLong(String key) { return num(key).longValue(); }

    public double getDouble(String key) { return num(key).doubleValue(); }

    public float getFloat(String key) { return num(key).floatValue(); }

    public boolean getBoolean(String key) { return map.get(key) instanceof Boolean b && b; }

    public String getString(String key) { return map.get(key) instanceof StringTag s ? s.value() : ""; }

    public UUID getUUID(String key) { return (UUID) map.get(key); }

    /**
     * The game takes any four-int array as a UUID; here only a value stored by putUUID counts.
     */
    public boolean hasUUID(String key) { return map.get(key) instanceof UUID; }

    public int[] getIntArray(String key) { return map.get(key) instanceof int[] a ? a : new int[0]; }

    public long[] getLongArray(String key) { return map.get(key) instanceof long[] a ? a : new long[0]; }

    public byte[] getByteArray(String key) { return map.get(key) instanceof byte[] a ? a : new byte[0]; }

    public CompoundTag getCompound(String key) {
        return map.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        if (map.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).getId() == type)) return l;
        return new ListTag();
    }

    /**
     * Numbers, arrays and UUIDs give null here, while the game returns a tag for every stored key.
     */
    public Tag get(String key) { return map.get(key) instanceof Tag t ? t : null; }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.map.equals(map); }

    @Override public int hashCode() { return map.hashCode(); }

    @Override public String toString() { return map.toString(); }
}
