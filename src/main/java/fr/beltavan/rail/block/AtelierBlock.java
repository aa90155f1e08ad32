/*
 * Ties a workshop block to its AtelierBlockEntity, which holds the build state and the contents.
 * On the server, a ticker calls serverTick on the entity every tick. A right-click there opens the
 * entity's menu for the clicking player. When another block replaces this one, the entity empties
 * onto the ground before the block entity goes away.
 */
package fr.beltavan.rail.block;

import com.mojang.serialization.MapCodec;

import fr.beltavan.rail.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** Atelier ferroviaire : ouvre son menu, fait avancer la construction, rend son contenu cassé. */
public class AtelierBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the Properties constructor and handed back by codec().
     */
    private static final MapCodec<AtelierBlock> CODEC = simpleCodec(AtelierBlock::new);

    public AtelierBlock(BlockBehaviour.Properties p) {
        super(p);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AtelierBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // la construction n'avance que côté serveur
        if (level.isClientSide) return null;
        // createTickerHelper yields a ticker only when type matches ATELIER, so the lambda always
        // receives an AtelierBlockEntity.
        return createTickerHelper(type, ModBlockEntities.ATELIER.get(),
                (l, p, s, be) -> be.serverTick());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success so the hand swings; the menu is opened by the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // la position suit l'ouverture : le menu client la relit dans son constructeur
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof AtelierBlockEntity be) {
            sp.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // CONSUME is returned even when the player is not a ServerPlayer or no AtelierBlockEntity
        // sits at pos.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState ns, boolean moved) {
        // pièces, élément fini et pièces déjà consommées tombent au sol
        if (!state.is(ns.getBlock()) && level.getBlockEntity(pos) instanceof AtelierBlockEntity be) {
            // A state change within the same block keeps the contents. dropAll runs before
            // super.onRemove, while the block entity is still at pos.
            be.dropAll();
        }
        super.onRemove(state, level, pos, ns, moved);
    }
}
