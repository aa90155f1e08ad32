// Stand-in for the host (Minecraft), written from the mod's calls: the client's copy of a world (its own blocks, entities and time).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(true, dimension, registryAccess);
    }

    /** Adds an entity the server sent, in place of any with the same id. */
    public void addEntity(Entity e) {
        entities.removeIf(o -> o.getId() == e.getId());
        entities.add(e);
    }

    /** The entity with this id, or null. */
    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) e.remove(reason);
    }

    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entities); }
}
