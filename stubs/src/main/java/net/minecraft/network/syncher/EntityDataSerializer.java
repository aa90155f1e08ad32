// Stand-in for the host (Minecraft), written from the mod's calls: the kind of value a synched entity field holds.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /** A private copy of a value, so a later change of the caller's object does not leak in. */
    T copy(T value);
}
