// Stand-in for the host (Minecraft), written from the mod's calls: an NBT value.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    default String getAsString() { return toString(); }
}
