// Stand-in for the host (Minecraft), written from the mod's calls: the key of one synched entity field.
package net.minecraft.network.syncher;

/** Keys compare by identity: each defineId call makes one field. */
public final class EntityDataAccessor<T> {
    private final int id;
    private final EntityDataSerializer<T> serializer;

    EntityDataAccessor(int id, EntityDataSerializer<T> serializer) { this.id = id; this.serializer = serializer; }

    public EntityDataSerializer<T> serializer() { return serializer; }

    @Override public String toString() { return "EntityDataAccessor#" + id; }
}
