// Stand-in for the host (Minecraft), written from the mod's calls: a kind of data a stack carries, with its NBT form.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String id;
    private final Function<T, Tag> save;
    private final Function<Tag, T> load;

    DataComponentType(String id, Function<T, Tag> save, Function<Tag, T> load) {
        this.id = id; this.save = save; this.load = load;
    }

    /** Used by ItemStack to write and read its components. */
    public String id() { return id; }

    public Tag save(Object value) {
        @SuppressWarnings("unchecked") T v = (T) value;
        return save.apply(v);
    }

    public T load(Tag tag) { return load.apply(tag); }

    @Override public String toString() { return id; }
}
