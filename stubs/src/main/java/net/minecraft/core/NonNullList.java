// Stand-in for the host (Minecraft), written from the mod's calls: a fixed-size list that refuses null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Only the fixed-size form exists here; Minecraft also offers growable lists through create().
 */
public final class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) { this.items = items; }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] a = new Object[size];
        Arrays.fill(a, Objects.requireNonNull(fill));
        return new NonNullList<>(a);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int i) { return (E) items[i]; }

    @SuppressWarnings("unchecked")
    @Override
    public E set(int i, E e) {
        E old = (E) items[i];
        items[i] = Objects.requireNonNull(e);
        return old;
    }

    @Override
    public int size() { return items.length; }
}
