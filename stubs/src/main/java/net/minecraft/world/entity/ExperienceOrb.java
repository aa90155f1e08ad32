// Stand-in for the host (Minecraft), written from the mod's calls: an experience orb.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class ExperienceOrb extends Entity {
    protected ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
}
