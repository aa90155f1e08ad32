// Stand-in for the host (Minecraft), written from the mod's calls: a player's game-mode abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative building: no item is used up. */
    public boolean instabuild;
}
