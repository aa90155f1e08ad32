// Stand-in for the host (Minecraft), written from the mod's calls: the cause of damage: a kind and, if any, the entity behind it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final String type;
    @Nullable private final Entity entity;

    public DamageSource(String type, @Nullable Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    @Nullable public Entity getEntity() { return entity; }

    @Override public String toString() { return "DamageSource (" + type + ")"; }
}
