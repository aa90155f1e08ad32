// Stand-in for the host (JourneyMap), written from the mod's calls: the map API handed to a plugin; keeps the overlays shown.
package journeymap.api.v2.client;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.display.PolygonOverlay;

public class IClientAPI {
    private final List<PolygonOverlay> shown = new ArrayList<>();

    public void show(PolygonOverlay overlay) {
        if (!shown.contains(overlay)) shown.add(overlay);
    }

    public void remove(PolygonOverlay overlay) { shown.remove(overlay); }

    /** Overlays currently on the map, in the order shown. */
    public List<PolygonOverlay> shown() { return shown; }
}
