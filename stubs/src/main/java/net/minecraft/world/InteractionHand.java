// Stand-in for the host (Minecraft), written from the mod's calls: the hand holding an item.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
