// Stand-in for the host (JourneyMap), written from the mod's calls: the view state of the fullscreen map (its zoom).
package journeymap.api.v2.client.fullscreen;

public class UIState {
    /** Screen pixels per block. */
    public double blockSize = 1.0;
}
