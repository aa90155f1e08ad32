// Stand-in for the host (Minecraft), written from the mod's calls: a player's use of an item on a block face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Lacks the game's getHorizontalDirection, getClickLocation and isSecondaryUseActive; here the
 * direction helper lives only in BlockPlaceContext.
 */
public class UseOnContext {
    @Nullable private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hit;
    private final Level level;
    private final ItemStack stack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.hit = hit;
        this.level = player.level();
        this.stack = player.getItemInHand(hand);
    }

    protected UseOnContext(UseOnContext other) {
        this.player = other.player;
        this.hand = other.hand;
        this.hit = other.hit;
        this.level = other.level;
        this.stack = other.stack;
    }

    public BlockPos getClickedPos() { return hit.getBlockPos(); }

    public Direction getClickedFace() { return hit.getDirection(); }

    public ItemStack getItemInHand() { return stack; }

    @Nullable public Player getPlayer() { return player; }

    public InteractionHand getHand() { return hand; }

    public Level getLevel() { return level; }

    /** The player's yaw in degrees, 0 without a player. */
    public float getRotation() { return player == null ? 0f : player.getYRot(); }
}
