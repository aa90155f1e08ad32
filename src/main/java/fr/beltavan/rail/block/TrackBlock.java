/*
 * Defines a ground rail block that has eight orientation steps of 22.5° around the vertical axis,
 * stored in the ANGLE state property. Orientation is set from the placer's yaw, changed by
 * bare-hand right-clicks, and remapped when a structure is rotated or mirrored. Server-side
 * placement and removal in the overworld are reported to the RailManager, when one exists, so it
 * can track the network. The block needs rigid support below and turns to air when that support
 * goes, and it has a thin outline but no collision.
 */
package fr.beltavan.rail.block;

import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bloc de voie ferrée. 8 orientations par pas de 22,5° (une voie est identique à 180°).
 */
public class TrackBlock extends Block {
    /** 0..7 : multiples de 22,5° autour du Y. */
    public static final IntegerProperty ANGLE = IntegerProperty.create("angle", 0, 7);

    /**
     * Outline is the full block footprint and 6.2 pixels tall; it is used for targeting only,
     * since collision is empty.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 6.2, 16);

    public TrackBlock(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.stateDefinition.any().setValue(ANGLE, 0));
    }

    /**
     * Divides the yaw into 22.5° steps, rounds, then folds modulo 8, so opposite yaws give the
     * same angle: -100° gives -4.44, rounds to -4, floorMod gives 4, and 190° gives 8, which folds
     * to 0.
     */
    public static int angleFromYaw(double yawDeg) {
        return Math.floorMod((int) Math.round(yawDeg / 22.5), 8);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(ANGLE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return this.defaultBlockState().setValue(ANGLE, angleFromYaw(ctx.getRotation()));
    }

    /**
     * An empty hand passes through to useWithoutItem; a held item skips it, so only a bare hand
     * rotates the track.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // clic droit à main nue = +22,5°, accroupi = -22,5°
        int step = player.isSecondaryUseActive() ? 7 : 1;
        // A step of 7 is -1 modulo 8, which keeps the sum non-negative: angle 0 while sneaking
        // becomes 7.
        level.setBlock(pos, state.setValue(ANGLE, (state.getValue(ANGLE) + step) % 8), Block.UPDATE_CLIENTS);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        RailManager m = RailManager.get();
        // Reports only on the server, in the overworld, and only while a manager exists. Unlike
        // onRemove, the old state is not compared, so each onPlace call sends the current angle.
        if (!level.isClientSide && m != null && level.dimension() == Level.OVERWORLD) {
            m.onTrackPlaced(pos, state.getValue(ANGLE));
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        RailManager m = RailManager.get();
        // The newState check skips the report when the block stays a track and only its angle
        // changes. The manager is notified before super.onRemove runs.
        if (!level.isClientSide && m != null && level.dimension() == Level.OVERWORLD && !newState.is(this)) {
            m.onTrackRemoved(pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return canSupportRigidBlock(level, pos.below());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below can remove support, so only the DOWN direction is tested; an
        // unsupported track becomes air.
        return dir == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // An empty collision shape lets entities pass through the rail.
        return Shapes.empty();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) {
        // un quart de tour = 4 pas ; un demi-tour ne change pas la voie
        int quarter = switch (rot) {
            // A quarter turn is 4 steps in either direction, because +4 and -4 are equal modulo 8:
            // angle 3 turned clockwise becomes 7. Other rotations add 8 steps, or none, which
            // leave the track unchanged.
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> 4;
            default -> 0;
        };
        return state.setValue(ANGLE, (state.getValue(ANGLE) + quarter) % 8);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Reflects the angle as -a modulo 8: 2 becomes 6, and 0 stays 0 because 8 % 8 is 0. Both
        // mirror axes give the same result, since they differ by a half-turn, which leaves a track
        // unchanged.
        return mirror == Mirror.NONE ? state
                : state.setValue(ANGLE, (8 - state.getValue(ANGLE)) % 8);
    }
}
