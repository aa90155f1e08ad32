// Stand-in for the host (Minecraft), written from the mod's calls: the animation shown while an item is held in use.
package net.minecraft.world.item;

public enum UseAnim {
    NONE
}
