// Stand-in for the host (Minecraft), written from the mod's calls: a block-local shape made of boxes (0..1 units).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    public double min(Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) m = Math.min(m, axis == Direction.Axis.X ? b.minX : axis == Direction.Axis.Y ? b.minY : b.minZ);
        return m;
    }

    public double max(Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) m = Math.max(m, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return m;
    }

    /** True when one box fills the whole block. */
    public boolean isFullBlock() {
        for (AABB b : boxes)
            if (b.minX <= 0 && b.minY <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1) return true;
        return false;
    }

    /** True when one box covers the whole top face. */
    public boolean coversTopFace() {
        for (AABB b : boxes)
            if (b.maxY >= 1 && b.minX <= 0 && b.minZ <= 0 && b.maxX >= 1 && b.maxZ >= 1) return true;
        return false;
    }

    /** The first hit of the segment from..to against this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestT = Double.POSITIVE_INFINITY;
        Vec3 d = to.subtract(from);
        for (AABB b0 : boxes) {
            AABB b = b0.move(pos.getX(), pos.getY(), pos.getZ());
            double tMin = 0, tMax = 1;
            Direction face = null;
            double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z};
            double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            Direction[] neg = {Direction.WEST, Direction.DOWN, Direction.NORTH};
            Direction[] pos2 = {Direction.EAST, Direction.UP, Direction.SOUTH};
            boolean miss = false;
            for (int i = 0; i < 3 && !miss; i++) {
                if (Math.abs(v[i]) < 1e-12) {
                    if (o[i] < lo[i] || o[i] > hi[i]) miss = true;
                    continue;
                }
                double t1 = (lo[i] - o[i]) / v[i], t2 = (hi[i] - o[i]) / v[i];
                Direction f1 = neg[i], f2 = pos2[i];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; Direction f = f1; f1 = f2; f2 = f; }
                if (t1 > tMin) { tMin = t1; face = f1; }
                tMax = Math.min(tMax, t2);
                if (tMin > tMax) miss = true;
            }
            // A segment that starts inside a box never moves tMin past 0, so face stays null and
            // that box gives no hit in this stub, unlike Minecraft, whose clip then returns a hit
            // at the start point marked inside.
            if (miss || face == null || tMin >= bestT) continue;
            bestT = tMin;
            best = new BlockHitResult(from.add(d.scale(tMin)), face, pos, false);
        }
        return best;
    }
}
