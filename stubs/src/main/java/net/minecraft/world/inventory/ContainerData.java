// Stand-in for the host (Minecraft), written from the mod's calls: a set of int values a menu shows.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
