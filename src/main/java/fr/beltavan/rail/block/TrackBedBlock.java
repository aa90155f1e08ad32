package fr.beltavan.rail.block;

import fr.beltavan.rail.server.RailManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ballast sous les tronçons posés. Sa hauteur suit la cote de la voie, en seizièmes de bloc ;
 * il ne rend rien quand on le casse, et le casser défait toute la voie qu'il porte.
 */
public class TrackBedBlock extends Block {
    /** Hauteur du ballast, en seizièmes de bloc (1..16). */
    public static final IntegerProperty HEIGHT = IntegerProperty.create("height", 1, 16);

    private static final VoxelShape[] SHAPES = new VoxelShape[17];

    static {
        for (int h = 1; h <= 16; h++) SHAPES[h] = Block.box(0, 0, 0, 16, h, 16);
    }

    public TrackBedBlock(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.stateDefinition.any().setValue(HEIGHT, 16));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(HEIGHT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.getValue(HEIGHT)];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES[state.getValue(HEIGHT)];
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // un simple changement de hauteur garde la voie ; seul un lit retiré la défait
        RailManager m = RailManager.get();
        if (!newState.is(this) && m != null && level instanceof ServerLevel sl && level.dimension() == Level.OVERWORLD) {
            m.onBedRemoved(pos, sl);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
