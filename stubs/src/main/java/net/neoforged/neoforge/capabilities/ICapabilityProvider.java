// Stand-in for the host (NeoForge), written from the mod's calls: gives an object's capability for a context (e.g. the side).
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
