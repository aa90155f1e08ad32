// Stand-in for the host (NeoForge), written from the mod's calls: the third-person camera distance, which listeners may change.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class CalculateDetachedCameraDistanceEvent extends Event {
    private float distance;

    public CalculateDetachedCameraDistanceEvent(float distance) { this.distance = distance; }

    public float getDistance() { return distance; }

    public void setDistance(float distance) { this.distance = distance; }
}
