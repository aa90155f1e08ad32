// Stand-in for the host (Minecraft), written from the mod's calls: finds the first entity a shot line crosses.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** Nearest entity (boxes grown by 0.3) that the segment start-end enters, among those in area. */
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 start, Vec3 end, AABB area,
                                                     Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(shooter, area, filter)) {
            Vec3 p = clip(e.getBoundingBox().inflate(0.3), start, end);
            if (p == null) continue;
            double d = start.distanceToSqr(p);
            if (d < best) { best = d; hit = e; at = p; }
        }
        return hit == null ? null : new EntityHitResult(hit, at);
    }

    /** Entry point of the segment into the box (the start if it begins inside), or null. */
    @Nullable
    private static Vec3 clip(AABB b, Vec3 a, Vec3 c) {
        double t0 = 0, t1 = 1;
        double[] o = {a.x, a.y, a.z}, d = {c.x - a.x, c.y - a.y, c.z - a.z};
        double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return null;
                continue;
            }
            double u = (lo[i] - o[i]) / d[i], v = (hi[i] - o[i]) / d[i];
            t0 = Math.max(t0, Math.min(u, v));
            t1 = Math.min(t1, Math.max(u, v));
            if (t0 > t1) return null;
        }
        return a.add(c.subtract(a).scale(t0));
    }
}
