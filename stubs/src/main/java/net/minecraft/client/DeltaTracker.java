// Stand-in for the host (Minecraft), written from the mod's calls: the fraction of a tick elapsed at render time.
package net.minecraft.client;

public class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) { this.partialTick = partialTick; }

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return partialTick; }
}
