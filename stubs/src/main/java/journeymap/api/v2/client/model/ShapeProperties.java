// Stand-in for the host (JourneyMap), written from the mod's calls: stroke and fill of a map shape.
package journeymap.api.v2.client.model;

public class ShapeProperties {
    private int strokeColor;
    private float strokeOpacity = 1f;
    private float strokeWidth = 2f;
    private int fillColor;
    private float fillOpacity = 0.5f;

    public ShapeProperties setStrokeColor(int c) { strokeColor = c; return this; }

    public ShapeProperties setStrokeOpacity(float o) { strokeOpacity = o; return this; }

    public ShapeProperties setStrokeWidth(float w) { strokeWidth = w; return this; }

    public ShapeProperties setFillColor(int c) { fillColor = c; return this; }

    public ShapeProperties setFillOpacity(float o) { fillOpacity = o; return this; }
}
