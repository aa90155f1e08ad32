// Stand-in for the host (JourneyMap), written from the mod's calls: a polygon on the map, by its block positions.
package journeymap.api.v2.client.model;

import java.util.List;

import net.minecraft.core.BlockPos;

public class MapPolygon {
    private final List<BlockPos> points;

    public MapPolygon(List<BlockPos> points) { this.points = List.copyOf(points); }
}
