// Stand-in for the host (Minecraft), written from the mod's calls: an entity's synched fields, stored per accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Ids are numbered per entity class, after those of its superclasses. */
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.computeIfAbsent(owner, SynchedEntityData::firstId);
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int firstId(Class<?> c) {
        for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass())
            if (NEXT_ID.containsKey(s)) return NEXT_ID.get(s);
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown synched data " + key + " for " + entity);
        return (T) values.get(key);
    }

    /** Stores a changed value and tells the entity, as the host does. */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown synched data " + key + " for " + entity);
        if (java.util.Objects.equals(values.get(key), value)) return;
        values.put(key, key.serializer().copy(value));
        entity.onSyncedDataUpdated(key);
    }

    /** The client side of the host's entity data packets: takes every value of the server's copy (each change is told to the entity). */
    public void assignValues(SynchedEntityData source) {
        for (Map.Entry<EntityDataAccessor<?>, Object> e : source.values.entrySet()) assign(e.getKey(), e.getValue());
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(EntityDataAccessor<T> key, Object value) { set(key, (T) value); }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

        public Builder(Entity entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate synched data " + key);
            values.put(key, key.serializer().copy(value));
            return this;
        }

        public SynchedEntityData build() { return new SynchedEntityData(entity, values); }
    }
}
