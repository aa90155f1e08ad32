// Stand-in for the host (JourneyMap), written from the mod's calls: a polygon overlay of one mod in one dimension.
package journeymap.api.v2.client.display;

import journeymap.api.v2.client.model.MapPolygon;
import journeymap.api.v2.client.model.ShapeProperties;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class PolygonOverlay {
    private final String modId;
    private final ResourceKey<Level> dimension;
    private final ShapeProperties shapeProperties;
    private final MapPolygon outerArea;
    private String overlayGroupName;
    private String title;

    public PolygonOverlay(String modId, ResourceKey<Level> dimension, ShapeProperties shapeProperties, MapPolygon outerArea) {
        this.modId = modId;
        this.dimension = dimension;
        this.shapeProperties = shapeProperties;
        this.outerArea = outerArea;
    }

    public PolygonOverlay setOverlayGroupName(String name) { overlayGroupName = name; return this; }

    public String getTitle() { return title; }

    public PolygonOverlay setTitle(String t) { title = t; return this; }
}
