// Stand-in for the host (Minecraft), written from the mod's calls: a handle on a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** A holder on a value known directly. */
    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean equals(Object o) {
            return o instanceof Holder<?> h && h.value() == value;
        }

        @Override
        public int hashCode() { return System.identityHashCode(value); }
    }
}
