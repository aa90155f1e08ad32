// Stand-in for the host (Minecraft), written from the mod's calls: the item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties props) {
        super(props);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override public String getDescriptionId() { return block.getDescriptionId(); }

    /** Places the block as a player does: state for placement, setBlock, setPlacedBy, one item used (not in creative). */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        BlockPlaceContext pc = new BlockPlaceContext(ctx);
        if (!pc.canPlace()) return InteractionResult.FAIL;
        Level level = pc.getLevel();
        BlockPos pos = pc.getClickedPos();
        BlockState state = block.getStateForPlacement(pc);
        if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        Player player = pc.getPlayer();
        ItemStack stack = pc.getItemInHand();
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, stack);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
