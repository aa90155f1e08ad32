// Stand-in for the host (Minecraft), written from the mod's calls: an NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String s) { return new StringTag(s); }

    public String getAsString() { return value; }

    public byte getId() { return TAG_STRING; }

    public Tag copy() { return this; }
}
