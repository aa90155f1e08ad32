// Stand-in for the host (Minecraft), written from the mod's calls: access to the registries, passed to save/load.
package net.minecraft.core;

public interface HolderLookup<T> {

    interface Provider {
    }
}
