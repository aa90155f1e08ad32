// Stand-in for the host (Minecraft), written from the mod's calls: the context of placing a block from an item.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(UseOnContext ctx) { super(ctx); }

    /** The horizontal face the player looks towards (south at yaw 0, west at 90). */
    public Direction getHorizontalDirection() {
        int q = Math.floorMod(Math.round(getRotation() / 90f), 4);
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[q];
    }
}
