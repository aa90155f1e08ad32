// Stand-in for the host (Minecraft), written from the mod's calls: read access to blocks, and ray tracing.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game's BlockGetter, extends no LevelHeightAccessor and declares no
 * getFluidState(pos), so clip reads fluids only through each block state.
 */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    BlockEntity getBlockEntity(BlockPos pos);

    int getMinBuildHeight();

    /** Walks the blocks the segment crosses, in order, and answers the first shape it hits (or a miss at the end). */
    default BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        while (true) {
            BlockPos pos = mp.set(x, y, z).immutable();
            BlockState st = getBlockState(pos);
            BlockHitResult a = ctx.getBlockShape(st, this, pos).clip(from, to, pos);
            BlockHitResult b = ctx.getFluidShape(st).clip(from, to, pos);
            if (a != null || b != null) {
                if (a == null) return b;
                if (b == null) return a;
                return from.distanceToSqr(a.getLocation()) <= from.distanceToSqr(b.getLocation()) ? a : b;
            }
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) { x += sx; tx += tdx; }
            else if (ty <= tz) { y += sy; ty += tdy; }
            else { z += sz; tz += tdz; }
        }
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        Direction face = ax >= ay && ax >= az ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : ay >= az ? (dy > 0 ? Direction.DOWN : Direction.UP) : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, face, BlockPos.containing(to));
    }
}
