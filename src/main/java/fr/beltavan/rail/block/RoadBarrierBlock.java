package fr.beltavan.rail.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Glissière béton (GBA) du terre-plein central des autoroutes, posée sur la
 * colonne du milieu. Haute de 0,8 comme le profil que l'overlay dessine le
 * long du tracé ; sa collision monte à 1,5 comme un muret, pour qu'on ne
 * l'enjambe pas d'un saut.
 */
public class RoadBarrierBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 13, 16);
    private static final VoxelShape COLLISION = Block.box(0, 0, 0, 16, 24, 16);

    public RoadBarrierBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return COLLISION;
    }
}
