// Stand-in for the host (Minecraft), written from the mod's calls: the kind of a click in a menu.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE
}
