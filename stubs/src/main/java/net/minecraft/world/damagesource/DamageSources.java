// Stand-in for the host (Minecraft), written from the mod's calls: the damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource generic() { return new DamageSource("generic", null); }

    public DamageSource playerAttack(Player player) { return new DamageSource("player", player); }
}
