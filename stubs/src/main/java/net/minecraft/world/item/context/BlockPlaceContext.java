// Stand-in for the host (Minecraft), written from the mod's calls: the context of placing a block from an item.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext ctx) {
        super(ctx);
        replaceClicked = ctx.getLevel().getBlockState(ctx.getClickedPos()).canBeReplaced();
    }

    /** Where the block goes: the clicked block when it can be replaced, else the block against the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : super.getClickedPos().relative(getClickedFace());
    }

    /** Whether the block can go there. */
    public boolean canPlace() { return getLevel().getBlockState(getClickedPos()).canBeReplaced(); }

    /** The horizontal face the player looks towards (south at yaw 0, west at 90). */
    public Direction getHorizontalDirection() {
        int q = Math.floorMod(Math.round(getRotation() / 90f), 4);
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[q];
    }
}
